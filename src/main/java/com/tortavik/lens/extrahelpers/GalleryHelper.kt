package com.tortavik.lens.extrahelpers

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.provider.MediaStore
import android.util.Size
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.Fragment

object GalleryHelper {
    /** Longest side of a decoded image; larger images are sampled down. */
    private const val MAX_SIDE = 2400

    /** Opens the system photo picker (one image or several, as [launcher]'s contract asks); the result goes to its callback. */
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

    /** Registers the multi-image picker on [fragment] (before it is created); [onResult] gets the picked images. */
    fun createImagePickerLauncher(
        fragment: Fragment,
        onResult: (List<Uri>?) -> Unit
    ): ActivityResultLauncher<PickVisualMediaRequest> =
        fragment.registerForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { onResult(it) }

    /** The image upright as its EXIF orientation says, sampled down to [MAX_SIDE]; null when it does not decode. */
    fun getBitmap(context: Context, uri: Uri): Bitmap? = runCatching {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) sample *= 2
        val bitmap = resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return null
        val degrees = resolver.openInputStream(uri)?.use { ExifInterface(it).rotationDegrees } ?: 0
        if (degrees == 0) bitmap
        else Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(degrees.toFloat()) }, true)
    }.getOrNull()
}
