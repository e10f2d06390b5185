package com.tortavik.lens.extrahelpers

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.provider.MediaStore
import android.util.Size
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment

object GalleryHelper {
    /** Opens the system photo picker for one image; the result goes to [launcher]'s callback. */
    fun requestGallery(fragment: Fragment, launcher: ActivityResultLauncher<PickVisualMediaRequest>?) {
        if (!fragment.isAdded) return
        launcher?.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }

    /** A thumbnail of the newest image the app may read on the device, or null when there is none. */
    fun getLastImageTakenByUser(context: Context): Bitmap? = runCatching {
        context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Images.Media._ID), null, null,
            "${MediaStore.Images.Media.DATE_ADDED} DESC"
        )?.use { cursor ->
            if (!cursor.moveToFirst()) return@use null
            val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0))
            context.contentResolver.loadThumbnail(uri, Size(192, 192), null)
        }
    }.getOrNull()
}
