package com.example.sfmc_manager

import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.salesforce.marketingcloud.UrlHandler

/**
 * The Application the manifest names. It opens the URLs of Marketing Cloud notifications and in-app messages in
 * whatever app handles them. Open, so that a host app can extend it.
 */
open class MainApplication : Application(), UrlHandler {
    override fun handleUrl(context: Context, url: String, urlSource: String): PendingIntent? =
        PendingIntent.getActivity(context, 1, Intent(Intent.ACTION_VIEW, Uri.parse(url)),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
}
