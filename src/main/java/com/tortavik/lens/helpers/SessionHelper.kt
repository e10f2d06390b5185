package com.tortavik.lens.helpers

import com.tortavik.lens.helpers.models.DocumentUploadModel
import java.util.UUID

/** The capture session in progress: its documents, the first of which gets the pages. */
object SessionHelper {
    var sessionDocuments: ArrayList<DocumentUploadModel>? = null

    fun hasSession(): Boolean = !sessionDocuments.isNullOrEmpty()

    fun startNewSession() {
        sessionDocuments = arrayListOf(DocumentUploadModel(newSessionId()))
    }

    fun dropSession() {
        sessionDocuments = null
    }

    fun addToSession(filePath: String) {
        if (!hasSession()) startNewSession()
        sessionDocuments?.first()?.files?.add(filePath)
    }

    /** 16 hex digits, the same form GalleryActivity gives split documents. */
    private fun newSessionId(): String = UUID.randomUUID().toString().replace("-", "").substring(0, 16)
}
