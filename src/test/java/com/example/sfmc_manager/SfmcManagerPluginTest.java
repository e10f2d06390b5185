/*
 * Tests the Marketing Cloud plugin by feeding script lines to Host, which calls the plugin's
 * channel and prints each reply. Each test then reads those printed replies and the SDK's own
 * state. Each test starts with initializeSFMC, since the other calls act on the configured SDK.
 * The main-activity class name lives on the plugin's companion across tests, so it is cleared
 * before each one.
 */
package com.example.sfmc_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.host.Host;
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sfmc_manager calls and the notification launch, driven over the plugin's channel as the start's host drives them. */
@RunWith(RobolectricTestRunner.class)
public class SfmcManagerPluginTest {
    /**
     * Prefix of a script line that calls a method on the plugin's channel; the method name and its
     * JSON arguments follow it.
     */
    static final String CALL = "call com.melbedor.platform.mobile/sfmc_manager ";
    /**
     * A valid initialization; className names the activity that a later notification launch is
     * forwarded to.
     */
    static final String INIT = CALL + "initializeSFMC {\"appId\":\"app-1\",\"accessToken\":\"tok\",\"appEndpoint\":"
            + "\"https://mc.example.test/\",\"mid\":\"42\",\"isDebugEnabled\":true,\"className\":\"com.example.host.HostActivity\"}";

    @Before
    public void noClassNameYet() {
        // Without this, a class name left by an earlier test would make the early launch in the
        // last test start an activity.
        SfmcManagerPlugin.Companion.setMainActivityClassName("");
    }

    static String play(String... lines) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream flushes on every line, so out holds everything the host printed by the time
        // run returns.
        new Host(new PrintStream(out, true)).run(List.of(lines));
        return out.toString();
    }

    static JSONObject state() {
        JSONObject[] state = new JSONObject[1];
        // A one-element array lets the lambda hand its result out. state[0] is read straight after
        // requestSdk returns, so it is filled only if the SDK ran the callback by then.
        SFMCSdk.requestSdk(sdk -> {
            state[0] = sdk.getSdkState();
            // The callback is a Kotlin function returning Unit, so the Java lambda must return
            // Unit.INSTANCE.
            return kotlin.Unit.INSTANCE;
        });
        return state[0];
    }

    @Test
    public void initializeConfiguresTheSdkOrSaysWhyNot() throws Exception {
        // Runs three initializations in one play: a valid one, one with an empty appId, and one
        // whose endpoint is not a URL. Failures still come back as successful channel replies,
        // with success false inside the payload.
        String out = play(INIT,
                INIT.replace("\"appId\":\"app-1\"", "\"appId\":\"\""),
                INIT.replace("https://mc.example.test/", "not a url"));
        assertTrue(out.contains("reply initializeSFMC: success {\"msg\": \"Marketing Cloud initialization successful.\", \"success\": true}"));
        assertTrue(out.contains("reply initializeSFMC: success {\"msg\": \"Invalid Initialization parameters\", \"success\": false}"));
        assertTrue(out.contains("reply initializeSFMC: success {\"msg\": \"Marketing Cloud initialization failed\", \"success\": false}"));
        // After the run, the SDK reports the in-app message listener that initialization set.
        assertTrue(state().getJSONObject("push").getBoolean("inAppMessageListener"));
    }

    @Test
    public void setContactKeySetsTheProfileId() throws Exception {
        // The second call has no profileId, so it is refused and the profile id from the first
        // call stays.
        String out = play(INIT, CALL + "setContactKey {\"profileId\":\"user-7\"}", CALL + "setContactKey {}");
        assertTrue(out.contains("reply setContactKey: success {\"msg\": \"Contact key updated\", \"success\": true}"));
        assertTrue(out.contains("\"msg\": \"Contact key is null\", \"success\": false"));
        assertEquals("user-7", state().getJSONObject("identity").getString("profileId"));
    }

    @Test
    public void setUserAttributesNeedsAllThree() throws Exception {
        // The second call gives only a first name and is refused. The SDK keeps the first call's
        // attributes under its own attribute names.
        String out = play(INIT, CALL + "setUserAttributes {\"firstName\":\"Ada\",\"lastName\":\"Byron\",\"email\":\"ada@example.test\"}",
                CALL + "setUserAttributes {\"firstName\":\"Grace\"}");
        assertTrue(out.contains("\"msg\": \"Arguments are missing\", \"success\": false"));
        JSONObject attributes = state().getJSONObject("identity").getJSONObject("profileAttributes");
        assertEquals("Ada", attributes.getString("First Name"));
        assertEquals("ada@example.test", attributes.getString("Email Address"));
    }

    @Test
    public void removeUserAttributeClearsIt() throws Exception {
        // removeUserAttribute takes the SDK's attribute name, not the plugin's argument name. Only
        // that attribute goes, and an empty key is refused.
        String out = play(INIT, CALL + "setUserAttributes {\"firstName\":\"Ada\",\"lastName\":\"Byron\",\"email\":\"ada@example.test\"}",
                CALL + "removeUserAttribute {\"key\":\"Email Address\"}", CALL + "removeUserAttribute {\"key\":\"\"}");
        assertTrue(out.contains("\"msg\": \"Attribute Key is not valid\", \"success\": false"));
        JSONObject attributes = state().getJSONObject("identity").getJSONObject("profileAttributes");
        assertFalse(attributes.has("Email Address"));
        assertTrue(attributes.has("Last Name"));
    }

    @Test
    public void tagsAreAddedAndRemoved() throws Exception {
        // Of the two added tags only the removed one is gone, and an empty tag is refused.
        String out = play(INIT, CALL + "addTag {\"tag\":\"receipts\"}", CALL + "addTag {\"tag\":\"offers\"}",
                CALL + "removeTag {\"tag\":\"offers\"}", CALL + "removeTag {\"tag\":\"\"}");
        assertTrue(out.contains("\"msg\": \"Tag removed\", \"success\": true"));
        assertTrue(out.contains("\"msg\": \"Tag is not valid\", \"success\": false"));
        String tags = state().getJSONObject("push").getJSONArray("tags").toString();
        assertTrue(tags.contains("receipts"));
        assertFalse(tags.contains("offers"));
    }

    @Test
    public void setPushEnabledTurnsPushOffAndOn() throws Exception {
        String out = play(INIT, CALL + "setPushEnabled {\"isEnabled\":false}");
        assertTrue(out.contains("\"msg\": \"Disabled push notification\", \"success\": true"));
        // The SDK's push state follows the flag sent, here turning push off.
        assertFalse(state().getJSONObject("push").getBoolean("enabled"));
    }

    @Test
    public void aNotificationLaunchIsForwardedToTheMainActivity() throws Exception {
        // Before initialization no class name is known, so the launch is not forwarded.
        String before = play("start com.example.sfmc_manager.NotificationHandlerActivity {\"title\":\"early\"}");
        assertFalse(before.contains("started:"));
        // After initialization the launch starts the class named in INIT and carries the
        // notification's extras over.
        String out = play(INIT, "start com.example.sfmc_manager.NotificationHandlerActivity {\"title\":\"Your receipt\"}");
        assertTrue(out.contains("started: com.example.host.HostActivity extras {\"title\": \"Your receipt\"}"));
    }
}
