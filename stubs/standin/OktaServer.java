// Stand-in for an Okta org (the sign-in service behind the auth_manager plugin): the classic authn API,
// OpenID Connect discovery, authorize (session-token and identity-provider sign-in), token (authorization code
// with PKCE, refresh token), userinfo, introspect, revoke and keys, over HTTPS on 127.0.0.1. Users, apps and
// identity providers come from a small properties file (okta.properties beside this file). Plain JDK only; it runs
// as a process of its own: java stubs/standin/OktaServer.java [port] [config], or launch(port) from a host.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Imitates an Okta org in one process: handle splits each path into issuer and endpoint, and
 * authn, authorize and token hand session tokens, codes and tokens to one another through the
 * in-memory grants map, so every grant is lost when the process ends, unlike Okta, which keeps
 * sessions and tokens across restarts.
 */
public final class OktaServer {
    private static final char[] PASS = "standin".toCharArray();
    private static final Set<String> SCOPES = Set.of("openid", "profile", "email", "phone", "address", "offline_access", "groups");
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A user of the org: login, password and profile names. */
    record User(String id, String login, String password, String givenName, String familyName) {}
    /** An issued grant: an authorization code, a session token, an access or a refresh token. */
    record Grant(String kind, User user, String clientId, String scope, String issuer, long exp, Map<String, String> extra) {}

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, List<String>> apps = new HashMap<>();   // client id -> redirect URIs
    private final Map<String, String> idps = new HashMap<>();         // identity provider id -> user login
    private final Map<String, Grant> grants = new ConcurrentHashMap<>();
    private final HttpsServer server;
    private final PrivateKey signingKey;
    private final RSAPublicKey publicKey;
    private final String kid;
    private final Path trustStore;
    private final String baseUrl;

    private OktaServer(int port, Properties config) throws Exception {
        config.stringPropertyNames().stream().sorted().forEach(key -> {
            String[] v = config.getProperty(key).split(",");
            if (key.startsWith("user.")) {
                String login = key.substring(5);
                users.put(login, new User("00u" + Integer.toHexString(login.hashCode()), login, v[0].trim(), v[1].trim(), v[2].trim()));
            } else if (key.startsWith("app.")) {
                apps.put(key.substring(4), Arrays.stream(v).map(String::trim).toList());
            } else if (key.startsWith("idp.")) {
                idps.put(key.substring(4), v[0].trim());
            }
        });
        // A fresh key pair and self-signed certificate for 127.0.0.1 / localhost, made by the JDK's keytool.
        Path dir = Files.createTempDirectory("okta-standin");
        Path keys = dir.resolve("server.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "okta", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                "-keystore", keys.toString(), "-storepass", new String(PASS), "-keypass", new String(PASS))
                .redirectErrorStream(true).start();
        byte[] keytoolOutput = keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool: " + new String(keytoolOutput));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys)) { ks.load(in, PASS); }
        signingKey = (PrivateKey) ks.getKey("okta", PASS);
        publicKey = (RSAPublicKey) ks.getCertificate("okta").getPublicKey();
        kid = sha256(publicKey.getEncoded()).substring(0, 16);
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("okta-standin", ks.getCertificate("okta"));
        trustStore = dir.resolve("trust.p12");
        try (var out = Files.newOutputStream(trustStore)) { trust.store(out, PASS); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, PASS);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "okta-standin"); t.setDaemon(true); return t; }));
        server.createContext("/", this::handle);
        server.start();
        baseUrl = "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Serves until the process ends: java stubs/standin/OktaServer.java [port] [config]. */
    public static void main(String[] args) throws Exception {
        Properties config = new Properties();
        try (Reader in = Files.newBufferedReader(Path.of(args.length > 1 ? args[1] : "stubs/standin/okta.properties"))) { config.load(in); }
        OktaServer server = new OktaServer(args.length > 0 ? Integer.parseInt(args[0]) : 18443, config);
        System.out.println("Okta stand-in at " + server.baseUrl + " trust store " + server.trustStore + " password " + new String(PASS));
    }

    /**
     * For a host (the start, the tests): runs the stand-in in its own JVM, as the org is a server of its own, unless
     * this JVM has launched it already; makes TLS clients created afterwards in this JVM trust its certificate, as a
     * device trusts Okta's; returns its base URL. If another run holds the port, any free port is taken instead.
     * The process ends with this JVM.
     */
    public static synchronized String launch(int port) throws Exception {
        if (System.getProperty("standin.okta.url") != null) return System.getProperty("standin.okta.url");
        try {
            new java.net.ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")).close();
        } catch (java.io.IOException taken) {
            port = 0;
        }
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/standin/OktaServer.java", String.valueOf(port), "stubs/standin/okta.properties").redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        java.io.BufferedReader out = new java.io.BufferedReader(new java.io.InputStreamReader(process.getInputStream()));
        String line = out.readLine();
        Matcher m = Pattern.compile("Okta stand-in at (\\S+) trust store (\\S+) password (\\S+)").matcher(line == null ? "" : line);
        if (!m.matches()) throw new IllegalStateException("The Okta stand-in did not start: " + line);
        Thread log = new Thread(() -> out.lines().forEach(System.err::println), "okta-standin-log");
        log.setDaemon(true);
        log.start();
        System.setProperty("javax.net.ssl.trustStore", m.group(2));
        System.setProperty("javax.net.ssl.trustStorePassword", m.group(3));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("standin.okta.url", m.group(1));
        return m.group(1);
    }

    private void handle(HttpExchange ex) {
        try (ex) {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod()) && !path.equals("/api/v1/authn")) p.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            // The org authorization server lives under /oauth2/v1, custom ones under /oauth2/{id}/v1.
            Matcher m = Pattern.compile("(/oauth2(?:/(?!v1/)[^/]+)?)?(/.*)").matcher(path);
            m.matches();
            String issuer = baseUrl + (m.group(1) == null || m.group(1).equals("/oauth2") ? "" : m.group(1));
            String endpoint = m.group(1) == null ? path : m.group(2);
            switch (endpoint) {
                case "/api/v1/authn" -> authn(ex);
                case "/.well-known/openid-configuration", "/.well-known/oauth-authorization-server" -> discovery(ex, issuer);
                case "/v1/keys" -> send(ex, 200, Map.of("keys", List.of(map("kty", "RSA", "alg", "RS256", "kid", kid, "use", "sig",
                        "e", b64(unsigned(publicKey.getPublicExponent())), "n", b64(unsigned(publicKey.getModulus()))))));
                case "/v1/authorize" -> authorize(ex, p, issuer);
                case "/v1/token" -> token(ex, p, issuer);
                case "/v1/userinfo" -> userinfo(ex);
                case "/v1/introspect" -> introspect(ex, p);
                case "/v1/revoke" -> revoke(ex, p);
                // Discovery advertises an end_session_endpoint at /v1/logout, but no case serves
                // that path, so a logout request gets this 404 body here, unlike Okta, which
                // serves logout at that endpoint.
                default -> send(ex, 404, map("errorCode", "E0000022", "errorSummary", "The endpoint does not support the provided HTTP method"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void discovery(HttpExchange ex, String issuer) throws Exception {
        String v1 = issuer.equals(baseUrl) ? baseUrl + "/oauth2/v1" : issuer + "/v1";
        send(ex, 200, map("issuer", issuer, "authorization_endpoint", v1 + "/authorize", "token_endpoint", v1 + "/token",
                "userinfo_endpoint", v1 + "/userinfo", "jwks_uri", v1 + "/keys", "introspection_endpoint", v1 + "/introspect",
                "revocation_endpoint", v1 + "/revoke", "end_session_endpoint", v1 + "/logout",
                "response_types_supported", List.of("code"), "subject_types_supported", List.of("public"),
                "id_token_signing_alg_values_supported", List.of("RS256"), "scopes_supported", SCOPES,
                "grant_types_supported", List.of("authorization_code", "refresh_token"), "code_challenge_methods_supported", List.of("S256")));
    }

    /** Primary authentication of the classic authn API: a right password gives a one-time session token. */
    private void authn(HttpExchange ex) throws Exception {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        User user = users.get(jsonString(body, "username"));
        if (user == null || !user.password().equals(jsonString(body, "password"))) {
            send(ex, 401, map("errorCode", "E0000004", "errorSummary", "Authentication failed", "errorLink", "E0000004",
                    "errorId", "oae" + random(11), "errorCauses", List.of()));
            return;
        }
        String sessionToken = random(32);
        long exp = now() + 300;
        grants.put(sessionToken, new Grant("session", user, null, null, null, exp, Map.of()));
        // The status is always SUCCESS after a right password, whereas Okta's authn API can
        // instead answer with states such as MFA_REQUIRED, PASSWORD_EXPIRED or LOCKED_OUT,
        // depending on the org's policies.
        send(ex, 200, map("expiresAt", Instant.ofEpochSecond(exp).toString(), "status", "SUCCESS", "relayState", jsonString(body, "relayState"),
                "sessionToken", sessionToken, "_embedded", map("user", map("id", user.id(), "profile", map("login", user.login(),
                        "firstName", user.givenName(), "lastName", user.familyName(), "locale", "en", "timeZone", "UTC")))));
    }

    private void authorize(HttpExchange ex, Map<String, String> p, String issuer) throws Exception {
        String redirect = p.get("redirect_uri");
        if (!apps.containsKey(p.get("client_id")) || !apps.get(p.get("client_id")).contains(redirect)) {
            sendText(ex, 400, "text/html;charset=UTF-8", "<html><body><h1>400 Bad Request</h1><p>The 'redirect_uri' parameter must be a Login redirect URI in the client app settings.</p></body></html>");
            return;
        }
        String error = null;
        User user = null;
        String scope = p.getOrDefault("scope", "");
        // Only the code response type is accepted here, whereas Okta also serves implicit
        // responses such as token and id_token to apps that allow them.
        if (!"code".equals(p.get("response_type"))) error = "unsupported_response_type&error_description=The+response+type+is+not+supported.";
        else if (!SCOPES.containsAll(Arrays.asList(scope.split(" "))) || !Arrays.asList(scope.split(" ")).contains("openid")) error = "invalid_scope&error_description=One+or+more+scopes+are+not+configured.";
        else if (p.get("code_challenge") == null || !"S256".equals(p.get("code_challenge_method"))) error = "invalid_request&error_description=PKCE+code+challenge+is+required.";
        else if (p.containsKey("idp")) {
            // An idp parameter resolves straight to the configured user, and a code is issued at
            // once, whereas Okta redirects the browser to that external identity provider so the
            // user signs in there first.
            user = users.get(idps.get(p.get("idp")));
            if (user == null) error = "invalid_request&error_description=The+identity+provider+is+not+found.";
        } else {
            Grant session = p.get("sessionToken") == null ? null : grants.remove(p.get("sessionToken"));
            // Without a valid session token, the redirect carries login_required, whereas Okta
            // shows its sign-in page and answers login_required only when prompt=none was sent.
            if (session != null && session.kind().equals("session") && session.exp() > now()) user = session.user();
            else error = "login_required&error_description=The+session+token+is+invalid+or+expired.";
        }
        String state = p.get("state") == null ? "" : "&state=" + URLEncoder.encode(p.get("state"), StandardCharsets.UTF_8);
        String location;
        if (error != null) location = redirect + "?error=" + error + state;
        else {
            String code = random(43);
            Map<String, String> extra = new HashMap<>(Map.of("redirect_uri", redirect, "challenge", p.get("code_challenge"),
                    "idp", p.getOrDefault("idp", "00o" + Integer.toHexString(baseUrl.hashCode())), "amr", p.containsKey("idp") ? "fed" : "pwd"));
            if (p.get("nonce") != null) extra.put("nonce", p.get("nonce"));
            grants.put(code, new Grant("code", user, p.get("client_id"), scope, issuer, now() + 60, extra));
            location = redirect + "?code=" + code + state;
        }
        ex.getResponseHeaders().add("Location", location);
        ex.sendResponseHeaders(302, -1);
    }

    private void token(HttpExchange ex, Map<String, String> p, String issuer) throws Exception {
        String grantType = p.getOrDefault("grant_type", "");
        Grant g = grants.get(p.getOrDefault(grantType.equals("refresh_token") ? "refresh_token" : "code", ""));
        String failure = null;
        // Only authorization_code and refresh_token are served here, whereas Okta also offers
        // grants such as client_credentials to apps that enable them.
        if (!grantType.equals("authorization_code") && !grantType.equals("refresh_token")) {
            send(ex, 400, map("error", "unsupported_grant_type", "error_description", "The authorization grant type is not supported by the authorization server."));
            return;
        }
        // The client is matched by client_id alone, and no client secret or other client
        // authentication is checked, whereas Okta requires client authentication from confidential
        // clients at the token endpoint.
        if (g == null || g.exp() < now() || !g.kind().equals(grantType.equals("refresh_token") ? "refresh" : "code") || !g.issuer().equals(issuer)) failure = "The " + (grantType.equals("refresh_token") ? "refresh token" : "authorization code") + " is invalid or has expired.";
        else if (!g.clientId().equals(p.get("client_id"))) failure = "The client is not allowed to use this grant.";
        else if (g.kind().equals("code") && !g.extra().get("redirect_uri").equals(p.get("redirect_uri"))) failure = "The 'redirect_uri' does not match the redirection URI used in the authorization request.";
        else if (g.kind().equals("code") && !g.extra().get("challenge").equals(b64(MessageDigest.getInstance("SHA-256").digest(p.getOrDefault("code_verifier", "").getBytes(StandardCharsets.US_ASCII))))) failure = "PKCE verification failed.";
        if (failure != null) {
            send(ex, 400, map("error", "invalid_grant", "error_description", failure));
            return;
        }
        if (g.kind().equals("code")) grants.remove(p.get("code"));
        long iat = now();
        Map<String, String> extra = new HashMap<>(g.extra());
        extra.remove("nonce");   // a refreshed ID token carries no nonce
        String accessToken = jwt(map("ver", 1, "jti", "AT." + random(16), "iss", issuer, "aud", issuer.equals(baseUrl) ? baseUrl : "api://default",
                "iat", iat, "exp", iat + 3600, "cid", g.clientId(), "uid", g.user().id(), "scp", List.of(g.scope().split(" ")), "sub", g.user().login()));
        grants.put(accessToken, new Grant("access", g.user(), g.clientId(), g.scope(), issuer, iat + 3600, extra));
        String refreshToken = null;
        if (g.kind().equals("refresh")) refreshToken = p.get("refresh_token");
        else if (g.scope().contains("offline_access")) {
            refreshToken = random(43);
            grants.put(refreshToken, new Grant("refresh", g.user(), g.clientId(), g.scope(), issuer, iat + 90L * 24 * 3600, extra));
        }
        String idToken = null;
        if (g.scope().contains("openid")) {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(accessToken.getBytes(StandardCharsets.US_ASCII));
            idToken = jwt(map("sub", g.user().id(), "name", g.user().givenName() + " " + g.user().familyName(),
                    "email", g.scope().contains("email") ? g.user().login() : null, "ver", 1, "iss", issuer, "aud", g.clientId(),
                    "iat", iat, "exp", iat + 3600, "jti", "ID." + random(16), "amr", List.of(g.extra().get("amr")), "idp", g.extra().get("idp"),
                    "nonce", g.extra().get("nonce"), "preferred_username", g.user().login(), "auth_time", iat,
                    "at_hash", b64(Arrays.copyOf(hash, 16))));
        }
        send(ex, 200, map("token_type", "Bearer", "expires_in", 3600, "access_token", accessToken, "scope", g.scope(),
                "refresh_token", refreshToken, "id_token", idToken));
    }

    private void userinfo(HttpExchange ex) throws Exception {
        String auth = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Authorization"), "");
        Grant g = grants.get(auth.replaceFirst("(?i)^Bearer ", ""));
        if (g == null || !g.kind().equals("access") || g.exp() < now()) {
            ex.getResponseHeaders().add("WWW-Authenticate", "Bearer authorization_uri=\"" + baseUrl + "/oauth2/v1/authorize\", error=\"invalid_token\", error_description=\"The access token is invalid.\"");
            send(ex, 401, map("error", "invalid_token", "error_description", "The access token is invalid."));
            return;
        }
        User u = g.user();
        boolean profile = g.scope().contains("profile"), email = g.scope().contains("email");
        // The email claim is the user's login, and email_verified is fixed at true, whereas Okta
        // takes both from the user's profile.
        send(ex, 200, map("sub", u.id(), "name", profile ? u.givenName() + " " + u.familyName() : null,
                "given_name", profile ? u.givenName() : null, "family_name", profile ? u.familyName() : null,
                "preferred_username", profile ? u.login() : null, "locale", profile ? "en" : null, "zoneinfo", profile ? "UTC" : null,
                "email", email ? u.login() : null, "email_verified", email ? true : null));
    }

    private void introspect(HttpExchange ex, Map<String, String> p) throws Exception {
        Grant g = grants.get(p.getOrDefault("token", ""));
        if (g == null || g.clientId() == null || !g.clientId().equals(p.get("client_id")) || g.exp() < now()
                || !(g.kind().equals("access") || g.kind().equals("refresh"))) {
            send(ex, 200, map("active", false));
            return;
        }
        send(ex, 200, map("active", true, "scope", g.scope(), "username", g.user().login(), "exp", g.exp(), "sub", g.user().login(),
                "iss", g.issuer(), "client_id", g.clientId(), "uid", g.user().id(), "token_type", g.kind().equals("access") ? "Bearer" : null));
    }

    /** Revoking a token ends it; revoking a refresh token also ends the access tokens it was issued with. */
    private void revoke(HttpExchange ex, Map<String, String> p) throws Exception {
        Grant found = grants.get(p.getOrDefault("token", ""));
        Grant g = found != null && (found.kind().equals("access") || found.kind().equals("refresh")) ? found : null;
        if (g != null && !g.clientId().equals(p.get("client_id"))) {
            send(ex, 400, map("error", "invalid_client", "error_description", "The token was issued to another client."));
            return;
        }
        if (g != null) {
            grants.remove(p.get("token"));
            if (g.kind().equals("refresh")) grants.values().removeIf(o -> o.kind().equals("access") && o.user().equals(g.user()) && o.clientId().equals(g.clientId()));
        }
        ex.sendResponseHeaders(200, -1);
    }

    private String jwt(Map<String, Object> claims) throws Exception {
        String signingInput = b64(json(map("kid", kid, "alg", "RS256")).getBytes(StandardCharsets.UTF_8)) + "."
                + b64(json(claims).getBytes(StandardCharsets.UTF_8));
        Signature rsa = Signature.getInstance("SHA256withRSA");
        rsa.initSign(signingKey);
        rsa.update(signingInput.getBytes(StandardCharsets.US_ASCII));
        return signingInput + "." + b64(rsa.sign());
    }

    private static void send(HttpExchange ex, int status, Object body) throws Exception {
        sendText(ex, status, "application/json", json(body));
    }

    private static void sendText(HttpExchange ex, int status, String type, String body) throws Exception {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type);
        ex.getResponseHeaders().add("Cache-Control", "no-cache, no-store");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** A map of the given key-value pairs, leaving out null values. */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String json(Object o) {
        if (o instanceof Map<?, ?> m) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            m.forEach((k, v) -> j.add(json(k.toString()) + ":" + json(v)));
            return j.toString();
        }
        if (o instanceof Collection<?> c) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            c.forEach(v -> j.add(json(v)));
            return j.toString();
        }
        if (!(o instanceof String s)) return String.valueOf(o);
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }

    /** A top-level string field of a JSON request body (the authn API's username, password, relayState). */
    private static String jsonString(String body, String field) {
        Matcher m = Pattern.compile("\"" + field + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
        if (!m.find()) return null;
        Matcher esc = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(m.group(1));
        StringBuilder b = new StringBuilder();
        while (esc.find()) {
            String e = esc.group(1);
            String r = e.length() == 5 ? String.valueOf((char) Integer.parseInt(e.substring(1), 16))
                    : switch (e) { case "n" -> "\n"; case "t" -> "\t"; case "r" -> "\r"; case "b" -> "\b"; case "f" -> "\f"; default -> e; };
            esc.appendReplacement(b, Matcher.quoteReplacement(r));
        }
        esc.appendTail(b);
        return b.toString();
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static byte[] unsigned(BigInteger n) {
        byte[] b = n.toByteArray();
        return b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b;
    }

    private static String b64(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }
    private static String sha256(byte[] b) throws Exception { return b64(MessageDigest.getInstance("SHA-256").digest(b)); }
    private static String random(int n) { byte[] b = new byte[n]; RANDOM.nextBytes(b); return b64(b).substring(0, n); }
    private static long now() { return Instant.now().getEpochSecond(); }
}
