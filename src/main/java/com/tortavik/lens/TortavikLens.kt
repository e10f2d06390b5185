/*
 * Singleton facade between an app and Lens. configure() checks the credentials, hands them to
 * TortavikLensHelper, registers packageReceiver for upload broadcasts and registers itself on
 * EventBus for LensClosedEvent, and only then records the Application. Both routes end in calls on
 * the single delegate slot, and they are dropped while no delegate is set. The camera, retry,
 * discard and share calls each go through configured(), so before a successful configure they only
 * log and return.
 */
package com.tortavik.lens

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.tortavik.lens.helpers.BroadcastHelper
import com.tortavik.lens.helpers.ExportLogsHelper
import com.tortavik.lens.helpers.LogHelper
import com.tortavik.lens.helpers.PackageUploadEvent.UploadEventType
import com.tortavik.lens.helpers.TortavikLensCredentials
import com.tortavik.lens.helpers.TortavikLensHelper
import com.tortavik.lens.helpers.TortavikLensSettings
import com.tortavik.lens.helpers.events.LensClosedEvent
import com.tortavik.lens.helpers.preferences.Preferences
import com.tortavik.lens.service.UploadDocumentsService
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import java.net.URL

/**
 * The Lens entry point for an app: configure it, set a delegate, open the camera, and manage the
 * packages whose upload failed. What Lens reports (camera closed, upload started, sent or failed)
 * reaches the delegate on the main thread.
 */
object TortavikLens {
    /**
     * Set only at the end of a successful configure(). Null means unconfigured.
     */
    private var application: Application? = null
    /**
     * A single slot: setDelegate replaces any earlier delegate.
     */
    private var delegate: TortavikLensDelegate? = null

    /**
     * Turns each PACKAGE_UPLOAD_EVENT broadcast into one delegate call chosen by its TYPE extra. A
     * missing package id or message becomes an empty string.
     */
    private val packageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val packageId = intent.getStringExtra(BroadcastHelper.PACKAGE_ID).orEmpty()
            val message = intent.getStringExtra(BroadcastHelper.MESSAGE).orEmpty()
            when (intent.getStringExtra(BroadcastHelper.TYPE)?.let(UploadEventType::valueOf)) {
                UploadEventType.START -> delegate?.tortavikLensUpdate(
                    JSONObject().put("status", "start").put("msg", message).put("package_id", packageId)
                )
                UploadEventType.SUCCESS -> delegate?.tortavikLensSuccess(
                    (runCatching { JSONObject(message) }.getOrNull() ?: JSONObject())
                        .put("status", "success").put("package_id", packageId)
                )
                UploadEventType.ERROR -> delegate?.tortavikLensError(
                    JSONObject().put("status", "error").put("error", message).put("package_id", packageId)
                )
                // A broadcast without a TYPE extra is ignored.
                null -> Unit
            }
        }
    }

    /**
     * Keeps the credentials and settings for every later call. [callback] hears false, and nothing
     * changes, when the credentials lack a key, a client id or an http(s) url.
     */
    fun configure(
        application: Application,
        credentials: TortavikLensCredentials,
        settings: TortavikLensSettings,
        callback: ((Boolean) -> Unit)? = null,
    ) {
        val valid = credentials.apiKey.isNotBlank() && credentials.clientId.isNotBlank() &&
            runCatching { URL(credentials.url).protocol in setOf("http", "https") }.getOrDefault(false)
        if (!valid) {
            LogHelper.e("TortavikLens", "configure: incomplete credentials")
            callback?.invoke(false)
            return
        }
        // Nothing is logged or stored until the credentials pass the check above.
        ExportLogsHelper.appendLog("configure ${credentials.url}", application)
        TortavikLensHelper.configure(application, credentials, settings)
        // Compared by identity with the stored app, so configuring the same Application again does
        // not register the receiver twice. A different Application gets its own registration.
        if (this.application !== application) {
            ContextCompat.registerReceiver(
                application, packageReceiver, IntentFilter(BroadcastHelper.PACKAGE_UPLOAD_EVENT),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
        // EventBus throws when one subscriber registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        // Stored last, so the identity check above compares against the previous Application.
        this.application = application
        callback?.invoke(true)
    }

    fun setDelegate(delegate: TortavikLensDelegate) {
        this.delegate = delegate
    }

    fun removeDelegate() {
        delegate = null
    }

    /**
     * Forwards a caller-built payload unchanged as an update. It is dropped when no delegate is
     * set.
     */
    fun delegateLensUpdate(json: JSONObject) {
        delegate?.tortavikLensUpdate(json)
    }

    /**
     * Delivered only because configure() registered this object. MAIN makes EventBus call it on
     * the main thread whatever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLensClosedEvent(event: LensClosedEvent) {
        delegate?.tortavikLensClose(event.json)
    }

    /** Opens the capture screen (named, not referenced, so this file needs none of the screen's classes). */
    fun showCamera() {
        val app = configured("showCamera") ?: return
        app.startActivity(
            Intent().setClassName(app, "com.tortavik.lens.camera.views.CaptureActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    fun retryUpload(packageId: String) {
        val app = configured("retryUpload") ?: return
        // An id with no queued package starts no service and is only logged.
        if (TortavikLensHelper.uploadingProcessHelper.find(packageId) == null) {
            LogHelper.e("TortavikLens", "retryUpload: no queued package $packageId")
            return
        }
        app.startForegroundService(UploadDocumentsService.createRetryIntent(app, packageId))
    }

    fun retryAll() {
        val app = configured("retryAll") ?: return
        // A null package id asks the service to retry every queued package. An empty queue starts
        // no service at all.
        if (TortavikLensHelper.uploadingProcessHelper.processDataList.isNotEmpty()) {
            app.startForegroundService(UploadDocumentsService.createRetryIntent(app, null))
        }
    }

    fun discardUpload(packageId: String) {
        // The Application is not needed here. The call only gates on Lens being configured.
        configured("discardUpload") ?: return
        TortavikLensHelper.uploadingProcessHelper.remove(packageId)
    }

    fun discardAll() {
        configured("discardAll") ?: return
        TortavikLensHelper.uploadingProcessHelper.clear()
    }

    /** Shares the last OCR result, so the user can report what was read wrong, through the system share sheet. */
    fun shareOCRFeedback() {
        val app = configured("shareOCRFeedback") ?: return
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "Tortavik Lens OCR feedback")
            .putExtra(Intent.EXTRA_TEXT, Preferences(app).lastOCRJson)
        // The chooser is started from the Application, so it also needs NEW_TASK. A null title
        // leaves the system's default.
        app.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Yields the stored Application, or logs the caller's name and yields null. `null.also` runs
     * the log and then evaluates to null.
     */
    private fun configured(call: String): Application? =
        application ?: null.also { LogHelper.e("TortavikLens", "$call: Lens is not configured") }
}
