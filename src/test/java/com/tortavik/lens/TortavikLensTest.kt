/*
 * Tests the Lens plugin against a LensServer started for each test in a temporary folder. The
 * script drives Host calls, an upload command, analytics events and waits. Each test then reads
 * the delegate's printed events, the files the server stored and the upload queue. Every play
 * first sets the delegate, initializes with the server's key and client id, and empties the queue.
 * A later init in the script replaces those credentials, which is how the upload tests make the
 * server refuse a package and then accept it.
 */
package com.tortavik.lens

import org.robolectric.RuntimeEnvironment
import com.example.host.Host
import com.tortavik.lens.helpers.AnalyticsHelper
import com.tortavik.lens.helpers.DocumentType
import com.tortavik.lens.helpers.SessionHelper
import com.tortavik.lens.helpers.TortavikLensCredentials
import com.tortavik.lens.helpers.TortavikLensHelper
import com.tortavik.lens.helpers.TortavikLensSettings
import com.tortavik.lens.helpers.events.LensClosedEvent
import com.tortavik.lens.helpers.preferences.Preferences
import com.tortavik.lens.service.UploadDocumentsService
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.LensServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.ServerSocket

/** The tortavik plugin's calls with the Lens core (upload, analytics), played through the start's host. */
@RunWith(RobolectricTestRunner::class)
class TortavikLensTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var server: LensServer

    @Before
    fun startServer() {
        // Port 0 lets the system choose a free port, read back through port(). The server stores
        // packages under the folder and answers a different key with 401, as the refused-upload
        // test expects.
        server = LensServer(0, tmp.newFolder("lens").toPath(), "key-1", "client-1").start()
        SessionHelper.dropSession()  // screens' tests run in the same process and may leave a session
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Builds the initLens call; the defaults match the server, and the url carries its actual
     * port.
     */
    private fun init(key: String = "key-1", settings: String = "{}", url: String = "http://127.0.0.1:${server.port()}") =
        """call tortavik initLens {"credentials":{"apiKey":"$key","clientId":"client-1","url":"$url","userName":"ada"},"settings":$settings}"""

    private fun play(vararg lines: String): String {
        val out = ByteArrayOutputStream()
        // The fixed prefix makes delegate events print, sets working credentials and empties the
        // queue before the test's own lines run.
        Host(PrintStream(out, true)).run(listOf("call tortavik setDelegate", init(), "call tortavik discardAllPackages") + lines)
        return out.toString()
    }

    /**
     * Returns one entry per stored file, sorted. A package the server never received gives an
     * empty list, because list() returns null for a missing folder.
     */
    private fun stored(packageId: String) = File(server.folder().toFile(), packageId).list()?.sorted() ?: emptyList()

    /**
     * Ids of the packages still waiting in the upload helper's queue.
     */
    private fun queued() = TortavikLensHelper.uploadingProcessHelper.ids()

    @Test
    fun initLensAppliesSettingsByEitherKeySpelling() {
        // package_max_scans is the snake_case spelling of packageMaxScans, and document types
        // match regardless of case.
        play(init(settings = """{"autoCaptureIsOn":false,"package_max_scans":4,"documentTypes":["receipt","LONG_RECEIPT"]}"""))
        val settings = TortavikLensHelper.settings
        assertFalse(settings.autoCaptureIsOn)
        assertEquals(4, settings.packageMaxScans)
        assertEquals(listOf(DocumentType.RECEIPT, DocumentType.LONG_RECEIPT), settings.documentTypes)
        assertEquals("ada", TortavikLensHelper.credentials.username)
    }

    @Test
    fun badSettingsAreReportedAndTheDefaultsUsed() {
        // One unknown enum value is reported and discards the whole settings object, so zoomIsOn
        // keeps its default of true although false was sent.
        val out = play(init(settings = """{"zoomIsOn":false,"cameraProcessingMode":"sideways"}"""))
        assertTrue(out, out.contains("""tortavikLensError {"error": "cameraProcessingMode: unknown value \"sideways\"", "status": "error"}"""))
        assertTrue(TortavikLensHelper.settings.zoomIsOn)
    }

    @Test
    fun aValueOfTheWrongTypeKeepsOnlyItsOwnDefault() {
        // A wrong type, unlike an unknown value, raises no error. Only ocrViewWidth falls back to
        // null, and zoomIsOn false still applies.
        val out = play(init(settings = """{"ocr_view_width":"wide","zoomIsOn":false}"""))
        assertFalse(out.contains("tortavikLensError"))
        assertEquals(null, TortavikLensHelper.settings.ocrViewWidth)
        assertFalse(TortavikLensHelper.settings.zoomIsOn)
    }

    @Test
    fun anUploadReachesTheServerAndTheDelegate() {
        // The wait gives the upload service time to send. The two pages arrive as numbered page
        // files beside package.json, and the sent package leaves the queue.
        val out = play("""upload {"sessionId":"pkgA","pages":2}""", "wait 2000")
        assertTrue(out, out.contains("""tortavikLensUpdate {"msg": "upload_started", "package_id": "pkgA", "status": "start"}"""))
        assertTrue(out, out.contains("""tortavikLensSuccess {"files": 2, "package_id": "pkgA", "status": "success"}"""))
        assertEquals(listOf("package.json", "pkgA_page1.jpg", "pkgA_page2.jpg"), stored("pkgA"))
        assertTrue(queued().isEmpty())
    }

    @Test
    fun aRefusedUploadIsReportedAndStaysQueued() {
        // The init with the wrong key replaces the working credentials, so the server answers 401.
        // The package stays queued and nothing is stored.
        val out = play(init(key = "wrong"), """upload {"sessionId":"pkgB"}""", "wait 2000")
        assertTrue(out, out.contains("""tortavikLensError {"error": "HTTP 401 {\"error\":\"invalid api key or client id\"}", "package_id": "pkgB", "status": "error"}"""))
        assertEquals(listOf("pkgB"), queued())
        assertTrue(stored("pkgB").isEmpty())
    }

    @Test
    fun anUploadWithTheServerDownStaysQueued() {
        // The socket is closed on leaving use, so the port it held has no listener and the upload
        // cannot connect.
        val closedPort = ServerSocket(0).use { it.localPort }
        val out = play(init(url = "http://127.0.0.1:$closedPort"), """upload {"sessionId":"pkgC"}""", "wait 2000")
        assertTrue(out, out.contains(""""package_id": "pkgC", "status": "error""""))
        assertEquals(listOf("pkgC"), queued())
    }

    @Test
    fun aFailedPackageIsSentAgainOnceTheKeyIsRight() {
        // After the wrong key fails the upload, the right key and a retry send it; with no page
        // count given, the package holds one page.
        val out = play(
            init(key = "wrong"), """upload {"sessionId":"pkgD"}""", "wait 2000",
            init(), """call tortavik retryPackage {"packageID":"pkgD"}""", "wait 2000",
        )
        assertTrue(out, out.contains("""tortavikLensSuccess {"files": 1, "package_id": "pkgD", "status": "success"}"""))
        assertEquals(listOf("package.json", "pkgD_page1.jpg"), stored("pkgD"))
        assertTrue(queued().isEmpty())
    }

    @Test
    fun aDiscardedPackageIsNotSentAgain() {
        // Both packages fail first. After pkgE is discarded, retrying all sends only pkgF and
        // empties the queue.
        play(
            init(key = "wrong"), """upload {"sessionId":"pkgE"}""", """upload {"sessionId":"pkgF"}""", "wait 2000",
            init(), """call tortavik discardPackage {"packageID":"pkgE"}""", "call tortavik retryAllPackages", "wait 2000",
        )
        assertTrue(stored("pkgE").isEmpty())
        assertEquals(listOf("package.json", "pkgF_page1.jpg"), stored("pkgF"))
        assertTrue(queued().isEmpty())
    }

    @Test
    fun aPackageIdIsRequiredToRetryOrDiscard() {
        // These come back as channel errors, not as success replies with a false flag as in the
        // other calls.
        val out = play("""call tortavik retryPackage {"packageID":""}""", "call tortavik discardPackage {}")
        assertTrue(out, out.contains("reply retryPackage: error retryPackageError"))
        assertTrue(out, out.contains("""reply discardPackage: error discardPackageError / Unable to find arguments / "Package ID must be sent to discard the upload""""))
    }

    @Test
    fun showCameraStartsTheCaptureScreen() {
        val out = play("call tortavik showCamera")
        assertTrue(out, out.contains("started: com.tortavik.lens.camera.views.CaptureActivity"))
    }

    @Test
    fun ocrFeedbackIsShared() {
        // The last OCR result saved in Preferences becomes the text of a share chooser.
        Preferences(RuntimeEnvironment.getApplication()).lastOCRJson = """{"text":"4111"}"""
        val out = play("call tortavik shareOCRFeedback")
        assertTrue(out, out.contains("""started: android.intent.action.CHOOSER"""))
        assertTrue(out, out.contains(""""android.intent.extra.TEXT": "{\"text\":\"4111\"}""""))
    }

    @Test
    fun analyticsEventsReachTheStreamAndAreRecorded() {
        AnalyticsHelper.clearEvents()
        // The stream gets the event name and params lowercased. AnalyticsHelper records the
        // original value, with the username as customer_id.
        val out = play("listen lens_analytics_events", "call tortavik observeAnalyticsEvents", "analytics CAMERA_FLASH SOURCE FlashButton", "wait 500")
        assertTrue(out, out.contains("""dart <- lens_analytics_events ["event", {"event": "camera_flash", "params": {"source": "flashbutton"}}]"""))
        val recorded = AnalyticsHelper.jsonEvents.getJSONObject(0)
        assertEquals("FlashButton", recorded.getJSONObject("params").getString("source"))
        assertEquals("ada", recorded.getString("customer_id"))
        // Dart may start listening after observeAnalyticsEvents
        val early = play("call tortavik observeAnalyticsEvents", "listen lens_analytics_events", "analytics CAMERA_FLASH SOURCE FlashButton", "wait 500")
        assertTrue(early, early.contains("""dart <- lens_analytics_events ["event", {"event": "camera_flash"""))
    }

    @Test
    fun theClosedCameraReachesTheDelegateWithTheQueueCount() {
        val out = ByteArrayOutputStream()
        // The wrong key leaves pkgG queued. The closed event is posted after the host run, and the
        // delegate's close event counts that one queued package.
        Host(PrintStream(out, true)).run(listOf("call tortavik setDelegate", init(key = "wrong"), "call tortavik discardAllPackages", """upload {"sessionId":"pkgG"}""", "wait 2000"))
        EventBus.getDefault().post(LensClosedEvent())
        assertTrue(out.toString(), out.toString().contains(""""queue_count": 1, "session_scan_count": 0, "status": "close""""))
    }

    @Test
    fun incompleteCredentialsLeaveLensAsItWas() {
        // Sets working credentials, so the failed configure has something to leave in place.
        play()
        val credentials = TortavikLensCredentials().apply { apiKey = "k"; clientId = "c"; url = "not a url" }
        var result: Boolean? = null
        // A url that is not a URL makes configure report false, and the credentials set by play
        // stay.
        TortavikLens.configure(RuntimeEnvironment.getApplication(), credentials, TortavikLensSettings()) { result = it }
        assertEquals(false, result)
        assertEquals("http://127.0.0.1:${server.port()}", TortavikLensHelper.credentials.url)
    }

    @Test
    fun aPackageWhosePageFileIsGoneFailsAndStaysQueued() {
        val out = ByteArrayOutputStream()
        // The host is kept so it can run again after the service is started from outside the
        // script.
        val host = Host(PrintStream(out, true))
        host.run(listOf("call tortavik setDelegate", init(), "call tortavik discardAllPackages"))
        val app = RuntimeEnvironment.getApplication()
        // Starts the upload service directly with a page file that does not exist.
        app.startForegroundService(UploadDocumentsService.createUploadIntent(app, "pkgH", listOf("gone.jpg"), DocumentType.RECEIPT))
        host.run(listOf("wait 0", "wait 2000"))
        assertTrue(out.toString(), out.toString().contains(""""package_id": "pkgH", "status": "error""""))
        // The missing file fails the upload, and the package stays queued rather than being
        // dropped.
        assertEquals(listOf("pkgH"), queued())
    }
}
