package com.tortavik.lens.helpers

/** Where an upload package stands: START when sending begins, then SUCCESS or ERROR. */
class PackageUploadEvent(val packageId: String, val type: UploadEventType, val message: String) {
    enum class UploadEventType { START, SUCCESS, ERROR }
}
