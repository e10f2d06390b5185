package com.tortavik.lens.helpers

import android.content.Context
import java.io.File
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

/**
 * Lens's own log, kept in a file in the app's files folder so it can be sent to the Lens server.
 * Lines logged before any context is known are dropped.
 */
object ExportLogsHelper {
    private const val MAX_LOG_BYTES = 1_000_000L
    private var logFile: File? = null
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT)

    fun appendLog(message: String, context: Context? = null) {
        context?.let { logFile = File(it.applicationContext.filesDir, "tortavik_lens_log.txt") }
        val file = logFile ?: return
        synchronized(this) {
            // The log starts over once it grows past the limit.
            if (file.length() > MAX_LOG_BYTES) file.delete()
            file.appendText("${timeFormat.format(Date())} $message\n")
        }
    }

    /**
     * Sends the log to the Lens server under [id], off the calling thread; [callback] hears whether
     * the server took it.
     */
    fun uploadLogs(context: Context, id: String, documentType: String, callback: (Boolean) -> Unit) {
        appendLog("uploadLogs $id", context)
        val log = synchronized(this) { logFile?.takeIf { it.exists() }?.readText().orEmpty() }
        thread {
            val sent = try {
                HeaderHelper.request(
                    "PUT",
                    "/logs/${URLEncoder.encode(id, "UTF-8")}?document_type=${URLEncoder.encode(documentType, "UTF-8")}",
                    log.toByteArray(),
                    "text/plain; charset=utf-8"
                )
                true
            } catch (e: Exception) {
                LogHelper.e("ExportLogsHelper", "uploadLogs failed: ${e.message}")
                false
            }
            callback(sent)
        }
    }
}
