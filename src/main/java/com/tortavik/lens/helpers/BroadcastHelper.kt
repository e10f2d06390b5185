package com.tortavik.lens.helpers

import android.content.Context
import android.content.Intent

/** Sends a package event to TortavikLens, which hands it on to the delegate, as an in-app broadcast. */
object BroadcastHelper {
    const val PACKAGE_UPLOAD_EVENT = "com.tortavik.lens.PackageUploadEvent"
    const val PACKAGE_ID = "package_id"
    const val TYPE = "type"
    const val MESSAGE = "message"

    fun sendBroadcastGeneric(event: PackageUploadEvent, context: Context) {
        context.sendBroadcast(
            Intent(PACKAGE_UPLOAD_EVENT)
                .setPackage(context.packageName)
                .putExtra(PACKAGE_ID, event.packageId)
                .putExtra(TYPE, event.type.name)
                .putExtra(MESSAGE, event.message)
        )
    }
}
