package com.tortavik.lens.helpers.models

import com.tortavik.lens.helpers.DocumentType

/** One document of a capture session: its page files, in order, and its type. */
class DocumentUploadModel(var sessionId: String?) {
    var files: ArrayList<String> = ArrayList()
    var documentType: DocumentType = DocumentType.RECEIPT
    val sessionSize: Int get() = files.size
}
