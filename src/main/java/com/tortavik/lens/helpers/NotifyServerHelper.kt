package com.tortavik.lens.helpers

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import kotlin.concurrent.thread

/** Tells the Lens server that an OCR result is ready (POST /ocr); the answer carries its "ocr_uuid". */
object NotifyServerHelper {
    fun notifyServerOfOCRReady(json: JSONObject, listener: UploadDocumentListener, context: Context) {
        val looper = Looper.myLooper() ?: Looper.getMainLooper()
        thread {
            try {
                val response = JSONObject(HeaderHelper.request("POST", "/ocr", json.toString().toByteArray(), "application/json"))
                // The answer is handed back on the thread that asked.
                Handler(looper).post { listener.onSuccessNotifyServer(response) }
            } catch (e: Exception) {
                ExportLogsHelper.appendLog("notifyServerOfOCRReady failed: ${e.message}", context)
            }
        }
    }
}
