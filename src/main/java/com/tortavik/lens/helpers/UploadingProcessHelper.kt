package com.tortavik.lens.helpers

import org.json.JSONArray
import org.json.JSONObject
import java.util.Collections

/**
 * The upload queue: every package handed to UploadDocumentsService stays here until the Lens
 * server has taken it or the app discards it, so a failed package can be sent again.
 */
class UploadingProcessHelper {
    val processDataList: MutableList<ProcessData> = Collections.synchronizedList(ArrayList())

    /** Adds [data], replacing a queued package with the same id. */
    fun add(data: ProcessData) = synchronized(processDataList) {
        processDataList.removeAll { it.packageId == data.packageId }
        processDataList.add(data)
    }

    fun find(packageId: String): ProcessData? = synchronized(processDataList) {
        processDataList.firstOrNull { it.packageId == packageId }
    }

    fun ids(): List<String> = synchronized(processDataList) { processDataList.map { it.packageId } }

    fun remove(packageId: String): Boolean = synchronized(processDataList) {
        processDataList.removeAll { it.packageId == packageId }
    }

    fun clear() = processDataList.clear()

    /**
     * A package: its page [files], the document type, and whether it goes as a PDF or is added to
     * an existing package on the server ([attach], for attach-document mode).
     */
    class ProcessData(
        val packageId: String,
        val files: List<String>,
        val documentType: String?,
        val isPDF: Boolean = false,
        val attach: Boolean = false,
    ) {
        fun toJson(): JSONObject = JSONObject()
            .put("package_id", packageId)
            .put("files", JSONArray(files))
            .put("document_type", documentType ?: JSONObject.NULL)
            .put("pdf", isPDF)
            .put("attach", attach)

        companion object {
            fun fromJson(json: JSONObject) = ProcessData(
                json.getString("package_id"),
                json.getJSONArray("files").let { a -> (0 until a.length()).map { a.getString(it) } },
                json.optString("document_type").takeUnless { json.isNull("document_type") },
                json.optBoolean("pdf"),
                json.optBoolean("attach"),
            )
        }
    }
}
