/*
 * Opens the campaign screen from a link whose key the server refuses, then shows that retry sends
 * the queued package once the server takes that key. The first server accepts only new-key while
 * the link carries old-key, so the submitted package stays in uploadingProcessHelper. The server
 * is then restarted on the same port and folder accepting old-key; retry empties the queue, the
 * server writes the package's package.json, and a notification names the package id.
 */
package com.tortavik.lens.whatsapp

import android.app.Notification
import android.app.NotificationManager
import com.example.host.Host
import com.tortavik.lens.helpers.SessionHelper
import com.tortavik.lens.helpers.TortavikLensHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.LensServer
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** The messaging-link campaign screen as the start's example subclasses it, played through the start's host. */
@RunWith(RobolectricTestRunner::class)
class CampaignLinkTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private var server: LensServer? = null

    @After
    fun stopServer() {
        server?.stop()
        SessionHelper.dropSession()
    }

    @Test
    fun aRefusedKeyLeavesThePackageForRetryWhichSendsItOnceTheServerTakesTheKey() {
        val folder = tmp.newFolder("lens").toPath()
        server = LensServer(0, folder, "new-key", "client-1").start()
        val port = server!!.port()
        // One Host serves both runs, so the retry button is on the screen the first run left open;
        // its output is not checked.
        val host = Host(PrintStream(ByteArrayOutputStream(), true))
        host.run(listOf(
            "camera example/images/page.jpg",
            "link com.example.host.CampaignActivity https://campaign.example/scan?apiKey=old-key&clientId=client-1&url=http://127.0.0.1:$port&username=bob",
            "permissions grant", "wait 500", "click capture_button", "wait 1500", "click btn_submit", "wait 2000",
        ))
        // The ids of packages still waiting to upload; exactly one is expected after the refusal.
        val queued = TortavikLensHelper.uploadingProcessHelper.ids()
        assertEquals(1, queued.size)

        server!!.stop()
        // The same port keeps the link's URL valid, and the same folder is where package.json is
        // looked for.
        server = LensServer(port, folder, "old-key", "client-1").start()
        host.run(listOf("click retry_button", "wait 2000"))
        assertTrue(TortavikLensHelper.uploadingProcessHelper.ids().isEmpty())
        assertTrue(folder.resolve("${queued.single()}/package.json").toFile().exists())
        val notified = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).allNotifications
        // Some notification's text must contain the sent package's id.
        assertTrue(notified.any { it.extras.getString(Notification.EXTRA_TEXT).orEmpty().contains(queued.single()) })
    }
}
