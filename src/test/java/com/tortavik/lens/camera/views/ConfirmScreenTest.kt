/*
 * Plays the review screen through a Host that talks to a LensServer started on a free port in a
 * temporary folder. Before each test the same Host sets the delegate, initializes against that
 * server with business_card as the only type, opens the camera and grants permissions. Later play
 * calls go through that Host, so screens stay open between calls and all output collects in one
 * buffer. capture shows a picture and presses the capture button, and pages lists the file names
 * of the session's first document, which the tests count and check against what the server stored.
 */
package com.tortavik.lens.camera.views

import android.graphics.BitmapFactory
import android.graphics.Color
import com.example.host.Host
import com.tortavik.lens.helpers.FilesHelper
import com.tortavik.lens.helpers.SessionHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import standin.LensServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlin.math.abs

/** The review screen, its submit and finger crop, played from showCamera through the start's host. */
@RunWith(RobolectricTestRunner::class)
class ConfirmScreenTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var server: LensServer
    private val out = ByteArrayOutputStream()
    private lateinit var host: Host

    @Before
    fun start() {
        // Port 0 lets the system pick a free port; server.port() then gives it to the init JSON
        // below.
        server = LensServer(0, tmp.newFolder("lens").toPath(), "key-1", "client-1").start()
        host = Host(PrintStream(out, true))
        play(
            "call tortavik setDelegate",
            """call tortavik initLens {"credentials":{"apiKey":"key-1","clientId":"client-1","url":"http://127.0.0.1:${server.port()}","userName":"ada"},"settings":{"autoCaptureIsOn":false,"documentTypes":["business_card"]}}""",
            "call tortavik showCamera", "permissions grant", "wait 500",
        )
    }

    @After
    fun stop() {
        server.stop()
        // Lens's objects outlive a test in Robolectric's sandbox: no session is left for the next one
        SessionHelper.dropSession()
    }

    /**
     * Every call reuses the one Host and appends to the shared out buffer.
     */
    private fun play(vararg lines: String) = host.run(lines.toList())

    /**
     * The picture line comes first so the capture button takes that picture; 1500 ms leaves time
     * for processing.
     */
    private fun capture(picture: String) = play("camera example/images/$picture", "click capture_button", "wait 1500")

    /**
     * No session or no document gives an empty list, so size checks read 0 instead of throwing.
     */
    private fun pages(): List<String> = SessionHelper.sessionDocuments?.firstOrNull()?.files ?: emptyList()

    @Test
    fun theReviewPointsOutAMissingDocumentAndGlare() {
        capture("card-ada.jpg")
        // Back returns to the camera, so the next capture adds a second page to the same document.
        play("back", "wait 300")
        capture("blank.jpg")
        assertEquals(2, pages().size)
        // Try again drops the page just taken, leaving the card page alone.
        play("click try_again_button", "wait 500")
        assertEquals(1, pages().size)
        capture("card-glare.jpg")
        // The glare picture leaves a dialog on screen instead of going straight to review.
        assertTrue(ShadowDialog.getShownDialogs().last().isShowing)
        assertTrue(ShadowDialog.getLatestDialog().findViewById<android.view.View>(com.tortavik.lens.R.id.document_detected_text) != null)
        // OK on that dialog keeps the glare page, giving two pages again.
        play("click ok_button", "wait 300")
        assertEquals(2, pages().size)
    }

    @Test
    fun submitUploadsThePagesAndTheDelegateHearsSuccess() {
        capture("card-ada.jpg")
        val page = pages().single()
        // The wait gives the upload time to reach the server before the transcript is read.
        play("click btn_submit", "wait 2500")
        val text = out.toString()
        assertTrue(text, text.contains("tortavikLensSuccess {\"files\": 1"))
        // The server stores a session's files in a folder named after its sessionId, and the
        // captured page's file name must be among them.
        val stored = File(server.folder().toFile(), SessionHelper.sessionDocuments?.first()?.sessionId ?: "").list()?.toList()
        assertTrue("$stored", stored.orEmpty().contains(File(page).name))
    }

    @Test
    fun aDrawnAreaIsSavedOverThePage() {
        capture("card-ada.jpg")
        val file = FilesHelper.getFileByName(RuntimeEnvironment.getApplication(), pages().single())
        val before = BitmapFactory.decodeFile(file.path)
        // The touch path runs over fractions of the view, 0.05 to 0.75 across and 0.25 to 0.65
        // down, and ends just below its start to close the outline.
        play(
            "crop 0", "wait 700", "click continue_button", "wait 300",
            "touch paintCropView 0.05,0.25 0.75,0.25 0.75,0.65 0.05,0.65 0.05,0.27", "wait 300",
            "click btn_save", "wait 300", "click ok_button", "wait 700",
        )
        val after = BitmapFactory.decodeFile(file.path)
        // The drawn width is 0.75 - 0.05 = 0.70 of the page and the height 0.65 - 0.25 = 0.40,
        // each within 4 pixels.
        assertEquals(before.width * 0.70, after.width.toDouble(), 4.0)
        assertEquals(before.height * 0.40, after.height.toDouble(), 4.0)
        // the pixels are the page's own at the drawn place
        val left = (before.width * 0.05).toInt()
        val top = (before.height * 0.25).toInt()
        var diff = 0L
        // Every fourth pixel in each direction is sampled, which is enough to tell the page's own
        // content from another region.
        for (y in 0 until after.height step 4) for (x in 0 until after.width step 4) {
            val a = after.getPixel(x, y)
            val b = before.getPixel(left + x, top + y)
            diff += abs(Color.red(a) - Color.red(b)) + abs(Color.green(a) - Color.green(b)) + abs(Color.blue(a) - Color.blue(b))
        }
        // The summed difference is divided by samples times three channels, giving a mean per
        // channel on the 0 to 255 scale; under 20 means the same pixels.
        val mean = diff.toDouble() / ((after.height / 4 + 1) * (after.width / 4 + 1) * 3)
        assertTrue("mean difference $mean", mean < 20)
    }
}
