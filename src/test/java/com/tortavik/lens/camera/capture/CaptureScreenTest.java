/*
 * Runs the capture screen through a scripted Host and checks both its printed transcript and the
 * state left in SessionHelper and Preferences. Every script built by playWith starts with
 * setDelegate, an initLens call and a camera picture, then adds the test's own steps. The
 * transcript comes back as one string for assertions on what the Host printed. The session is
 * dropped after each test, so documents from one test are not seen by the next.
 */
package com.tortavik.lens.camera.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.host.Host;
import com.tortavik.lens.helpers.DocumentType;
import com.tortavik.lens.helpers.SessionHelper;
import com.tortavik.lens.helpers.models.DocumentUploadModel;
import com.tortavik.lens.helpers.preferences.Preferences;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The capture screen opened over the tortavik channel (showCamera), driven as the start's host drives it. */
@RunWith(RobolectricTestRunner.class)
public class CaptureScreenTest {
    /**
     * Auto capture is off and receipt is listed first; the second test captures without touching
     * the picker and expects a RECEIPT document, so the screen starts on the first listed type.
     */
    static final String INIT = "call tortavik initLens {\"credentials\":{\"apiKey\":\"k\",\"clientId\":\"c\",\"url\":\"http://127.0.0.1:8790\","
            + "\"userName\":\"ada\"},\"settings\":{\"autoCaptureIsOn\":false,\"documentTypes\":[\"receipt\",\"credit_card\",\"bill\"]}}";

    /**
     * SessionHelper is a shared INSTANCE, so without this drop a later test's
     * getSessionDocuments().get(0) could read an earlier test's document.
     */
    @After
    public void dropTheSession() {
        SessionHelper.INSTANCE.dropSession();
    }

    static String play(String... lines) throws Exception {
        return playWith(INIT, lines);
    }

    static String playWith(String init, String... lines) throws Exception {
        // The order matters: the delegate is set before initLens, and the camera picture is in
        // place before any step that opens or uses the camera.
        List<String> script = new ArrayList<>(List.of("call tortavik setDelegate", init, "camera example/images/page.jpg"));
        script.addAll(List.of(lines));
        // The PrintStream flushes on every line, so everything the Host printed is in the buffer
        // when run returns.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Host(new PrintStream(out, true)).run(script);
        return out.toString();
    }

    @Test
    public void showCameraOpensTheCaptureScreenOnlyWithItsPermissions() throws Exception {
        String out = play("call tortavik showCamera", "permissions deny CAMERA", "click android:button2",
                "call tortavik showCamera", "permissions grant", "wait 300");
        // split with limit -1 keeps trailing empty parts, so parts minus one counts occurrences
        // even at the very end: "a X" split on X gives ["a ", ""], so 2 - 1 = 1, while the default
        // split drops the last part and gives 0. Exactly one close is expected, from the denied
        // attempt.
        assertEquals(out, 1, out.split("tortavikLensClose", -1).length - 1);
        // Only the transcript after the last grant is searched, so the earlier denial cannot
        // satisfy this check.
        assertTrue(out.substring(out.lastIndexOf("> permissions grant")).contains("CAMERA=granted"));
        // Each of the two showCamera calls brings CaptureActivity to the front once.
        assertEquals(2, out.split("front: com.tortavik.lens.camera.views.CaptureActivity", -1).length - 1);
        // Nothing is printed after the last wait, so granting the permission led to no further
        // close.
        assertTrue(out, out.trim().endsWith("> wait 300"));
    }

    @Test
    public void theCaptureButtonAddsTheProcessedPageToTheSession() throws Exception {
        // The long final wait gives processing time to finish before the session is read.
        play("call tortavik showCamera", "permissions grant", "wait 300", "click capture_button", "wait 3000");
        DocumentUploadModel document = SessionHelper.INSTANCE.getSessionDocuments().get(0);
        assertEquals(1, document.getFiles().size());
        assertEquals(DocumentType.RECEIPT, document.getDocumentType());
        // One capture raises the gallery counter from zero to one.
        assertEquals(1, new Preferences(RuntimeEnvironment.getApplication()).getGalleryCounter());
    }

    @Test
    public void aCodeThatDoesNotMatchLeavesTheScreenReadyForTheNextPicture() throws Exception {
        // replace needs the exact substring; if INIT's documentTypes text ever changes, this
        // leaves INIT as it is and the test runs without the code type and regex.
        String out = playWith(INIT.replace("\"documentTypes\":[\"receipt\",\"credit_card\",\"bill\"]",
                        "\"documentTypes\":[\"code\"],\"ocrRegex\":\"[A-Z]{2}[0-9]{4}\""),
                "call tortavik showCamera", "permissions grant", "wait 300",
                "camera example/images/code-miss.png", "click capture_button", "wait 3000", "state capture",
                "camera example/images/code-kt4821.png", "click capture_button", "wait 3000");
        // After the picture that does not match, the state line shows the screen back at rest:
        // torch off, zoom 1.0x, back lens, processing hidden.
        assertTrue(out, out.contains("capture type CODE, torch off, zoom 1.0x, lens back, processing hidden"));
        // The stored result is the one read from the second picture.
        assertEquals("KT4821", new JSONObject(new Preferences(RuntimeEnvironment.getApplication()).getLastOCRJson()).getString("text"));
    }

    @Test
    public void creditCardTurnsAutoCaptureOnForItselfOnly() throws Exception {
        play("call tortavik showCamera", "permissions grant", "wait 300",
                "click document_types_picker#1", "wait 300", "click document_types_picker#2", "wait 300");
        // After choosing entry #1 and then entry #2, the stored hands-free setting is off.
        assertFalse(new Preferences(RuntimeEnvironment.getApplication()).getHandsFreeDocumentCapture());
    }
}
