/*
 * Runs gallery import and the document browser through a Host against a LensServer on a free port
 * in a temporary folder. play makes a new Host for each call, puts initLens first with
 * packageMaxScans 2 and multiple pages on, runs the test's lines and returns the transcript.
 * stored then reads what the server wrote, one entry per package folder. After each test the
 * server is stopped and the session dropped.
 */
package com.tortavik.lens.camera.views

import com.example.host.Host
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
import standin.LensServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

/** Gallery import and the document browser, played through the start's host. */
@RunWith(RobolectricTestRunner::class)
class GalleryImportTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var server: LensServer

    @Before
    fun startServer() {
        // Port 0 lets the system choose; the URL in each initLens line reads it back through
        // server.port().
        server = LensServer(0, tmp.newFolder("lens").toPath(), "key-1", "client-1").start()
    }

    @After
    fun stopServer() {
        server.stop()
        SessionHelper.dropSession()
    }

    /**
     * Each call starts a fresh Host with its own output buffer, so transcripts of separate calls
     * never mix.
     */
    private fun play(vararg lines: String): String {
        val out = ByteArrayOutputStream()
        Host(PrintStream(out, true)).run(listOf(
            """call tortavik initLens {"credentials":{"apiKey":"key-1","clientId":"client-1","url":"http://127.0.0.1:${server.port()}","userName":"ada"},"settings":{"packageMaxScans":2,"multiplePagesCaptureIsOn":true}}"""
        ) + lines)
        return out.toString()
    }

    /** What the server stored, package by package: its files and package.json. */
    private fun stored() = server.folder().toFile().listFiles().orEmpty().associate { it.name to it.list()!!.sorted() }

    @Test
    fun moreThanPackageMaxScansIsRefusedAndTwoPhotosAreUploaded() {
        // A snapshot of live threads named "Worker Thread"; taking one before and one after shows
        // whether the closed galleries left any behind.
        val workers = { Thread.getAllStackTraces().keys.filter { it.name == "Worker Thread" }.toSet() }
        val before = workers()
        // Three picks exceed packageMaxScans 2 and are refused; button1 closes that dialog. The
        // second gallery picks two, which passes, and submits them.
        play(
            "start com.tortavik.lens.camera.views.GalleryActivity",
            "pick example/images/receipt-a.jpg example/images/receipt-b.jpg example/images/receipt-c.jpg",
            "click android:button1",
            "start com.tortavik.lens.camera.views.GalleryActivity",
            "pick example/images/receipt-a.jpg example/images/receipt-b.jpg",
            "wait 1500",
            "click btn_submit",
            "wait 1500",
        )
        val packages = stored()
        assertEquals(1, packages.size)
        // One package of three entries: the two photos and package.json.
        assertEquals(3, packages.values.single().size)
        // Subtracting the earlier snapshot leaves only worker threads that started during the test
        // and are still alive.
        assertEquals("the closed galleries' worker threads", emptySet<Thread>(), workers() - before)
    }

    @Test
    fun aPickedPdfIsSubmittedAsAPdfOfItsPages() {
        play(
            "start com.tortavik.lens.camera.views.DocumentBrowserActivity",
            "pick example/images/statement.pdf",
            "wait 2000",
            "click btn_submit",
            "wait 1500",
        )
        // The single package folder gives its id and its sorted file list.
        val (id, files) = stored().entries.single()
        assertEquals(4, files.size)
        // The package's package.json marks the upload as a PDF.
        assertTrue(File(server.folder().toFile(), "$id/package.json").readText().contains("\"pdf\":true"))
    }

    @Test
    fun aPartnerWhoseClientIdTheServerRefusesCannotImport() {
        val out = ByteArrayOutputStream()
        // The server was started for client-1, so client-x is refused; settings are left empty.
        Host(PrintStream(out, true)).run(listOf(
            """call tortavik initLens {"credentials":{"apiKey":"key-1","clientId":"client-x","url":"http://127.0.0.1:${server.port()}","userName":"partner-ada"},"settings":{}}""",
            "start com.tortavik.lens.camera.views.GalleryActivity",
            "wait 1000",
        ))
        val text = out.toString()
        // Either transcript line counts as refused: the gallery closed at once, or the host
        // activity is back in front.
        assertTrue(text, text.contains("closed at once: com.tortavik.lens.camera.views.GalleryActivity") ||
            text.contains("closed, front: com.example.host.HostActivity"))
    }
}
