package com.tortavik.lens.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.tortavik.lens.R
import com.tortavik.lens.helpers.BroadcastHelper
import com.tortavik.lens.helpers.DocumentType
import com.tortavik.lens.helpers.ExportLogsHelper
import com.tortavik.lens.helpers.FilesHelper
import com.tortavik.lens.helpers.HeaderHelper
import com.tortavik.lens.helpers.PackageUploadEvent
import com.tortavik.lens.helpers.PackageUploadEvent.UploadEventType
import com.tortavik.lens.helpers.TortavikLensHelper
import com.tortavik.lens.helpers.UploadingProcessHelper
import com.tortavik.lens.helpers.UploadingProcessHelper.ProcessData
import com.tortavik.lens.helpers.models.DocumentUploadModel
import org.json.JSONArray
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.Executors

/**
 * Sends packages to the Lens server, one after another, as a foreground service so an upload
 * outlives the screen that submitted it. Each package is queued first; the server gets every page
 * file (PUT /packages/{id}/files/{name}) and then the package itself (POST /packages/{id}, JSON:
 * files, document_type, pdf, attach), which it answers with the package's id. A package that fails
 * stays queued for retry or discard. Results reach TortavikLens as PackageUploadEvent broadcasts.
 */
class UploadDocumentsService : Service() {
    private val executor = Executors.newSingleThreadExecutor()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, notification())
        if (!TortavikLensHelper.isUploadingProcessHelperInitialized()) {
            report("", UploadEventType.ERROR, "Lens is not configured")
            stopSelf(startId)
            return START_NOT_STICKY
        }
        val queue = TortavikLensHelper.uploadingProcessHelper
        val ids = if (intent?.action == ACTION_RETRY) {
            intent.getStringExtra(EXTRA_PACKAGE_ID)?.let { listOf(it) } ?: queue.ids()
        } else {
            val packages = JSONArray(intent?.getStringExtra(EXTRA_PACKAGES) ?: "[]")
            (0 until packages.length()).map { ProcessData.fromJson(packages.getJSONObject(it)).also(queue::add).packageId }
        }
        executor.execute {
            // A package discarded or already sent meanwhile is no longer in the queue and is skipped.
            ids.forEach { id -> queue.find(id)?.let { send(it, queue) } }
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        executor.shutdown()
        super.onDestroy()
    }

    private fun send(data: ProcessData, queue: UploadingProcessHelper) {
        report(data.packageId, UploadEventType.START, if (data.attach) "attach_started" else "upload_started")
        try {
            val id = URLEncoder.encode(data.packageId, "UTF-8")
            val names = data.files.map { name ->
                val file = fileOf(name)
                HeaderHelper.request("PUT", "/packages/$id/files/${URLEncoder.encode(file.name, "UTF-8")}", file.readBytes(), "application/octet-stream")
                file.name
            }
            val body = data.toJson().put("files", JSONArray(names)).toString().toByteArray()
            val answer = HeaderHelper.request("POST", "/packages/$id", body, "application/json")
            queue.remove(data.packageId)
            report(data.packageId, UploadEventType.SUCCESS, answer)
        } catch (e: Exception) {
            report(data.packageId, UploadEventType.ERROR, e.message ?: e.toString())
        }
    }

    /** Session pages are names in the Lens files folder; an absolute path is taken as it is. */
    private fun fileOf(name: String): File =
        File(name).takeIf { it.isAbsolute } ?: FilesHelper.getFileByName(this, name)

    private fun report(packageId: String, type: UploadEventType, message: String) {
        ExportLogsHelper.appendLog("Upload $packageId $type $message", this)
        BroadcastHelper.sendBroadcastGeneric(PackageUploadEvent(packageId, type, message), this)
    }

    private fun notification() = getSystemService(NotificationManager::class.java).let { manager ->
        val title = getString(R.string.tortavik_lens_uploading)
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW))
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle(title)
            .build()
    }

    companion object {
        private const val NOTIFICATION_ID = 4040
        private const val CHANNEL_ID = "tortavik_lens_upload"
        private const val ACTION_RETRY = "com.tortavik.lens.action.RETRY_UPLOAD"
        private const val EXTRA_PACKAGES = "packages"
        private const val EXTRA_PACKAGE_ID = "package_id"

        fun createUploadIntent(
            context: Context,
            sessionId: String,
            files: List<String>,
            documentType: DocumentType,
            isPDF: Boolean = false,
        ): Intent = uploadIntent(context, listOf(ProcessData(sessionId, files, documentType.value, isPDF)))

        /** Adds [files] to the package [receiptId] already on the server. */
        fun createAttachDocumentIntent(context: Context, receiptId: String, files: List<String>): Intent =
            uploadIntent(context, listOf(ProcessData(receiptId, files, null, attach = true)))

        /** Each document goes as its own package. */
        fun createMultiUploadIntent(context: Context, documents: ArrayList<DocumentUploadModel>): Intent =
            uploadIntent(context, documents.map { ProcessData(it.sessionId ?: "", it.files, it.documentType.value) })

        /** Sends the queued package [packageId] again, or every queued package when it is null. */
        internal fun createRetryIntent(context: Context, packageId: String?): Intent =
            Intent(context, UploadDocumentsService::class.java).setAction(ACTION_RETRY).putExtra(EXTRA_PACKAGE_ID, packageId)

        private fun uploadIntent(context: Context, packages: List<ProcessData>): Intent =
            Intent(context, UploadDocumentsService::class.java)
                .putExtra(EXTRA_PACKAGES, JSONArray(packages.map { it.toJson() }).toString())
    }
}
