/*
 * Tests the Okta sign-in plugin by scripting Host calls on its channel and reading the printed
 * replies. It also checks tokens directly against the org's introspection and revocation
 * endpoints. The value helper pulls one field out of the n-th reply to a method, so a test can
 * compare tokens across calls, such as the access token from signIn with the one getAccessToken
 * returns. Every reply, failed or not, is a successful channel result whose payload carries msg
 * and success.
 */
package com.melbedor.auth_manager.auth_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.example.host.Host;
import com.okta.authfoundationbootstrap.CredentialBootstrap;
import io.flutter.embedding.engine.dart.DartMessenger;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The auth_manager calls, driven over the plugin's channel as the start's host drives them, against the Okta
 * stand-in (its user, app and identity provider: stubs/standin/okta.properties). The credential bootstrap lives for
 * the process, so each test signs in afresh.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthManagerPluginTest {
    /**
     * ISSUER is ORG with the default authorization server path. CLIENT is the client id sent in
     * every config and to the org's endpoints.
     */
    static final String ORG = "${okta}", ISSUER = ORG + "/oauth2/default", CLIENT = "0oastandinclient";
    static final String CALL = "call com.melbedor.platform.mobile/auth_manager ";
    static final String INIT = CALL + "initializeOkta {\"domain\":\"" + ORG + "\",\"clientID\":\"" + CLIENT
            + "\",\"scopes\":\"openid profile email offline_access\",\"issuer\":\"" + ISSUER + "\"}";
    /**
     * A JSON fragment without braces, shared by signIn's arguments and socialAuth's config map.
     */
    static final String CONFIG = "\"clientID\":\"" + CLIENT + "\",\"redirectUrl\":\"com.melbedor.platform.mobile:/callback\","
            + "\"logoutRedirectUri\":\"com.melbedor.platform.mobile:/logout\",\"domain\":\"" + ORG + "\"";
    /**
     * The password sign-in; tests swap the password or drop the email by string replacement to
     * build the failing cases.
     */
    static final String SIGN_IN = CALL + "signIn {" + CONFIG + ",\"email\":\"ada@example.com\",\"password\":\"Lovelace-1815\","
            + "\"scopes\":\"openid profile email offline_access\",\"f5Headers\":{\"X-F5-Client\":\"host\"}}";
    /**
     * socialAuth takes the identity provider and its scopes in one map and the shared config in
     * another.
     */
    static final String SOCIAL = CALL + "socialAuth {\"idp\":{\"idp\":\"0oastandingoogle\",\"scopes\":\"openid profile email offline_access\"},"
            + "\"config\":{" + CONFIG + "}}";

    static String play(String... lines) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Host(new PrintStream(out, true)).run(List.of(lines));
        return out.toString();
    }

    /** A value of the n-th reply to METHOD in the output. */
    static String value(String out, String method, int n, String key) {
        // Each match is one reply line, since . stops at a line end; group 1 is that reply's
        // payload.
        Matcher reply = Pattern.compile("reply " + method + ": success (.*)").matcher(out);
        // find runs n + 1 times, each time asserted, which leaves the matcher on the n-th reply
        // counted from zero; n = 1 stops on the second reply.
        for (int i = 0; i <= n; i++) assertTrue(method + " reply " + i + " in:\n" + out, reply.find());
        // The value stops at the next quote, so only plain string fields can be read.
        Matcher v = Pattern.compile("\"" + key + "\": \"([^\"]*)\"").matcher(reply.group(1));
        assertTrue(key + " in " + reply.group(1), v.find());
        return v.group(1);
    }

    /** What the org says of a token it issued (its introspection endpoint). */
    static boolean active(String token) throws Exception {
        // The org's address comes from the standin.okta.url system property, not from ORG.
        HttpURLConnection post = (HttpURLConnection) new URL(System.getProperty("standin.okta.url") + "/oauth2/default/v1/introspect").openConnection();
        post.setDoOutput(true);
        // With doOutput set, writing the body sends a POST, and the token goes as form data with
        // an access-token hint.
        post.getOutputStream().write(("client_id=" + CLIENT + "&token_type_hint=access_token&token=" + token).getBytes(StandardCharsets.UTF_8));
        // getInputStream sends the request and throws on an error status, so a failed
        // introspection fails the test.
        return new JSONObject(new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getBoolean("active");
    }

    static void revoke(String token) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL(System.getProperty("standin.okta.url") + "/oauth2/default/v1/revoke").openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(("client_id=" + CLIENT + "&token=" + token).getBytes(StandardCharsets.UTF_8));
        // Any status other than 200 fails the test.
        assertEquals(200, post.getResponseCode());
    }

    @Test
    public void initializeOktaSetsUpTheBootstrapOncePerProcess() throws Exception {
        // The first reply may read either way, because an earlier test in the same process may
        // already have initialized. The second reply is always the already-initialized one, and
        // the empty client id is refused.
        String out = play(INIT, INIT, INIT.replace(CLIENT, ""));
        assertTrue(out.matches("(?s).*reply initializeOkta: success \\{\"msg\": \"Okta (already )?initialized\", \"success\": true}.*"));
        assertTrue(out.contains("reply initializeOkta: success {\"msg\": \"Okta already initialized\", \"success\": true}"));
        assertTrue(out.contains("reply initializeOkta: success {\"msg\": \"invalid arguments\", \"success\": false}"));
    }

    @Test
    public void signInTradesThePasswordForTokensAndRefusesAWrongOne() throws Exception {
        // The wrong password comes first, so the good sign-in is reply 1 in value's count.
        String out = play(INIT, SIGN_IN.replace("Lovelace-1815", "Byron"), SIGN_IN);
        assertTrue(out.contains("reply signIn: success {\"msg\": \"com.okta.authn.sdk.AuthenticationFailureException: Authentication failed\", \"success\": false}"));
        String idToken = value(out, "signIn", 1, "idToken");
        assertTrue(active(value(out, "signIn", 1, "accessToken")));
        assertFalse(value(out, "signIn", 1, "refreshToken").isEmpty());
        // The ID token's payload is its second dot-separated part, base64url-encoded JSON. Its
        // audience must be the client, and its first authentication method must be the password.
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(idToken.split("\\.")[1]), StandardCharsets.UTF_8));
        assertEquals(CLIENT, claims.getString("aud"));
        assertEquals("pwd", claims.getJSONArray("amr").getString(0));
    }

    @Test
    public void socialAuthSignsInThroughTheIdentityProviderInTheBrowser() throws Exception {
        String out = play(INIT, SOCIAL, SOCIAL.replace("0oastandingoogle", "0oaunknown"));
        // The host prints the URL it would open in the browser and the redirect it follows back to
        // the callback scheme.
        assertTrue(out.contains("browser: " + System.getProperty("standin.okta.url") + "/oauth2/default/v1/authorize?prompt&idp&"));
        assertTrue(out.contains("-> 302 com.melbedor.platform.mobile:/callback?code&state"));
        // Reply 0 is the sign-in through the known provider. The unknown provider's reply comes
        // second and carries the failure checked below.
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(value(out, "socialAuth", 0, "idToken").split("\\.")[1]), StandardCharsets.UTF_8));
        assertEquals("0oastandingoogle", claims.getString("idp"));
        assertTrue(active(value(out, "socialAuth", 0, "accessToken")));
        assertTrue(out.contains("\"msg\": \"com.okta.oauth2.AuthorizationCodeFlow$ResumeException: The identity provider is not found.\", \"success\": false"));
    }

    @Test
    public void getUserInfoGivesTheSignedInUsersClaims() throws Exception {
        String out = play(INIT, SIGN_IN, CALL + "getUserInfo");
        // Claims the user has no value for come back as empty strings, and the subject is checked
        // only by its prefix.
        assertTrue(out.contains("reply getUserInfo: success {\"data\": {\"email\": \"ada@example.com\", \"family_name\": \"Lovelace\", "
                + "\"gender\": \"\", \"given_name\": \"Ada\", \"name\": \"Ada Lovelace\", \"phoneNumber\": \"\", \"subject\": \"00u"));
    }

    @Test
    public void renewTokenGetsANewAccessTokenWithTheRefreshToken() throws Exception {
        String out = play(INIT, SIGN_IN, CALL + "renewToken", CALL + "getAccessToken");
        String renewed = value(out, "renewToken", 0, "accessToken");
        // Renewal yields a new access token but keeps the refresh token. getAccessToken then
        // returns the renewed token, so the stored credential was updated.
        assertNotEquals(value(out, "signIn", 0, "accessToken"), renewed);
        assertEquals(renewed, value(out, "getAccessToken", 0, "accessToken"));
        assertEquals(value(out, "signIn", 0, "refreshToken"), value(out, "renewToken", 0, "refreshToken"));
        assertTrue(active(renewed));
    }

    @Test
    public void reloadSessionAnswersFromTheStoredTokens() throws Exception {
        String out = play(INIT, SIGN_IN, CALL + "reloadSession");
        // reloadSession makes no sign-in, so equal tokens show that it answers from what signIn
        // stored.
        assertEquals(value(out, "signIn", 0, "idToken"), value(out, "reloadSession", 0, "idToken"));
        assertEquals(value(out, "signIn", 0, "accessToken"), value(out, "reloadSession", 0, "accessToken"));
    }

    @Test
    public void getAccessTokenAnswersTheStoredTokens() throws Exception {
        String out = play(INIT, SIGN_IN, CALL + "getAccessToken");
        assertEquals(value(out, "signIn", 0, "accessToken"), value(out, "getAccessToken", 0, "accessToken"));
        assertEquals(value(out, "signIn", 0, "refreshToken"), value(out, "getAccessToken", 0, "refreshToken"));
    }

    @Test
    public void signOutRevokesTheTokensAndEndsTheSession() throws Exception {
        // After signOut nothing is stored, so reloadSession fails, and the org no longer reports
        // the old access token as active.
        String out = play(INIT, SIGN_IN, CALL + "signOut", CALL + "reloadSession");
        assertTrue(out.contains("reply signOut: success {\"msg\": \"Logout successfully\", \"success\": true}"));
        assertTrue(out.contains("reply reloadSession: success {\"msg\": \"missing access token\", \"success\": false}"));
        assertFalse(active(value(out, "signIn", 0, "accessToken")));
    }

    @Test
    public void tokensTheOrgRevokedNoLongerServe() throws Exception {
        String out = play(INIT, SIGN_IN);
        // The refresh token is revoked at the org directly, without going through the plugin.
        revoke(value(out, "signIn", 0, "refreshToken"));
        // A second Host in the same process needs no initializeOkta or signIn, because the stored
        // tokens remain. The org now rejects both tokens, so both calls fail with the org's error.
        out = play(CALL + "getUserInfo", CALL + "renewToken");
        assertTrue(out.contains("reply getUserInfo: success {\"msg\": \"com.okta.authfoundation.client.OidcClientResult$Error$HttpResponseException: The access token is invalid.\", \"success\": false}"));
        assertTrue(out.contains("reply renewToken: success {\"msg\": \"com.okta.authfoundation.client.OidcClientResult$Error$HttpResponseException: The refresh token is invalid or has expired.\", \"success\": false}"));
    }

    @Test
    public void callsBeforeInitializeOktaAreAnsweredOnceWithTheFailure() throws Exception {
        CredentialBootstrap.INSTANCE.reset$auth_foundation_bootstrap_release();   // as in a process that has not initialized
        String out = play(SOCIAL, CALL + "signOut");
        // The failure text is compared only up to this point.
        String failure = "success {\"msg\": \"java.lang.IllegalStateException: CredentialBoostrap not initialized.";
        assertTrue(out, out.contains("reply socialAuth: " + failure));
        assertTrue(out, out.contains("reply signOut: " + failure));
        // Splitting on the reply prefix gives one piece more than its occurrences, so this asserts
        // exactly one signOut reply.
        assertEquals(out, 1, out.split("reply signOut:").length - 1);
    }

    @Test
    public void aCallReturnsAtOnceAndIsAnsweredOnTheMainThread() throws Exception {
        // Signs in through the host first so that getUserInfo has tokens to use.
        play(INIT, SIGN_IN);
        // A messenger built on a lambda that does nothing, so the test can dispatch a call and
        // collect the reply itself.
        DartMessenger messenger = new DartMessenger((channel, message) -> {});
        // Attaching registers the plugin's handler for the auth_manager channel on this messenger.
        new AuthManagerPlugin().onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger));
        List<Object> replies = new ArrayList<>();
        messenger.dispatch("com.melbedor.platform.mobile/auth_manager", new MethodCall("getUserInfo", null), replies::add);
        // An empty list at this point means dispatch returned before the user info arrived, so the
        // main thread was not held while the org answered.
        assertTrue("the main thread waited for the org", replies.isEmpty());
        // The reply is posted to the main looper, which runs posted work only when idled. This
        // loop idles it every 10 ms for up to 15 seconds.
        for (long end = System.currentTimeMillis() + 15000; replies.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The second element of the collected reply is the result map, checked through its string
        // form for the given-name claim.
        assertTrue(String.valueOf(((Object[]) replies.get(0))[1]).contains("given_name=Ada"));
    }

    @Test
    public void signInAndSocialAuthRefuseMissingArguments() throws Exception {
        // Sends three calls that must be refused: signIn without an email, socialAuth without a
        // config map, and socialAuth whose idp map lacks scopes.
        String out = play(INIT, SIGN_IN.replace("\"email\":\"ada@example.com\",", ""), CALL + "socialAuth {\"idp\":{\"idp\":\"0oastandingoogle\"}}",
                SOCIAL.replace(",\"scopes\":\"openid profile email offline_access\"", ""));
        assertTrue(out.contains("reply signIn: success {\"msg\": \"Invalid arguments\", \"success\": false}"));
        assertTrue(out.contains("reply socialAuth: success {\"msg\": \"missing idp or config map\", \"success\": false}"));
        assertTrue(out.contains("reply socialAuth: success {\"msg\": \"missing arguments\", \"success\": false}"));
    }
}
