/*
 * Posts one notification per call saying that a package reached the server. Its text carries the
 * package id from the server's JSON and the campaign link's username.
 */
package com.tortavik.lens.whatsapp

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.tortavik.lens.R
import org.json.JSONObject

/** Tells the user, with a notification, that the document sent from a campaign link reached the server. */
object WhatsAppNotifier {
    private const val CHANNEL_ID = "tortavik_lens_campaign"

    fun notifyDocumentReady(context: Context, data: JSONObject, credentials: WhatsAppCampaignCredentials) {
        // Without a notification manager nothing is shown and nothing fails.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val title = context.getString(R.string.tortavik_lens_whatsapp_success)
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT))
        val packageId = data.optString("package_id")
        // The id is the package id's hash, so a second notice for the same package replaces the
        // first.
        manager.notify(
            packageId.hashCode(),
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                .setContentTitle(title)
                .setContentText(context.getString(R.string.tortavik_lens_whatsapp_document_ready, packageId, credentials.username))
                .setAutoCancel(true)
                .build()
        )
    }
}
