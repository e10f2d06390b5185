/*
 * Converts images between raw frames, files, JPEG bytes and bitmaps, and resizes or rotates them.
 * The two scaling methods shrink a bitmap so that its longer side fits a limit and keep its
 * proportions; createScaled also returns the factor it used. createImage decodes a file and writes
 * it again under a name from getNextImageName, which cycles through image_N.jpg using the shared
 * imageIndex counter. saveBitmap and bitmapToJPEGByteArray pass the bitmap they were given to
 * FS.bitmap_recycle after writing it.
 */
package com.tortavik.lens.helpers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix

import com.fullstory.FS

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.Locale

/**
 * Helper to create a bitmap out of ByteArray data
 */
object BitmapHelper {
    private const val ERROR = "Error:"

    private const val TAG = "BitmapHelper"
    private const val ERROR_DECODING_FILE_TO_GENERATE_BITMAP =
        "Error decoding file to generate a bitmap"
    private const val ERROR_SAVING_BITMAP = "Error saving the bitmap"

    /**
     * The default limit for createScaled is 2000 pixels on the longer side; because this is a
     * public var, callers can change it for every later call.
     */
    var MAX_SIZE = 2000f

    private const val DEFAULT_BITMAP_SIZE = 100

    /**
     * Holds the number for the next image_N.jpg name; getNextImageName advances it and sets it
     * back to 0 after the limit.
     */
    var imageIndex = 0

    private const val IMAGE_NAME = "image_%d.jpg"

    /**
     * Get a bitmap from a Frame with ARGB data
     */
    fun frameARGBToBitmap(frame: Frame): Bitmap {
        val argbData = frame.data

        // frame.data must hold at least width × height × 4 bytes in the ARGB_8888 memory layout,
        // or copyPixelsFromBuffer throws.
        val bitmap = Bitmap.createBitmap(frame.width, frame.height, Bitmap.Config.ARGB_8888)

        val buffer: Buffer = ByteBuffer.wrap(argbData)
        bitmap.copyPixelsFromBuffer(buffer)

        return bitmap
    }

    fun createImage(filePath: String, context: Context): String {
        // If the file can't be decoded, nothing is saved and an empty string is returned.
        val bitmap = BitmapFactory.decodeFile(filePath) ?: return ""
        val saveTask = SaveBitmapTaskHelper(context, bitmap)
        saveTask.fileName = getNextImageName()
        // doInBackground runs here on the caller's thread, and the file name it returns is then
        // turned into a path.
        val result = saveTask.doInBackground()

        return FilesHelper.getFileByName(context, result).path
    }

    private fun getNextImageName(): String {
        // With packageMaxScans at 9, or unset so that 9 is used, names run from image_0.jpg to
        // image_9.jpg; after image_9 the index becomes 10, which is greater than 9, so it resets
        // and image_0.jpg is used again.
        val imageName = String.format(Locale.getDefault(), IMAGE_NAME, imageIndex++)

        val maxScansPerPackage = (TortavikLensHelper.getSettings().packageMaxScans) ?: 9

        if (imageIndex > maxScansPerPackage) {
            imageIndex = 0
        }

        return imageName
    }

    /**
     * Get a bitmap downscaled to the MAX_SIZE
     */
    fun createScaled(bitmap: Bitmap): ScaledBitmapResult {
        val biggerSide = Math.max(bitmap.height, bitmap.width)
        val scale: Double
        // Example: a 4000×3000 bitmap gives scale 0.5 and comes out at 2000×1500. Sizes are
        // truncated to whole pixels, and no filtering is used.
        val finalBitmap = if (biggerSide > MAX_SIZE) {
            scale = MAX_SIZE.toDouble() / biggerSide
            Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * scale).toInt(),
                (bitmap.height * scale).toInt(),
                false
            )
        } else {
            // A bitmap that is already within the limit is returned as the same instance, with
            // scale 1.0.
            scale = 1.0
            bitmap
        }

        return ScaledBitmapResult(scale, finalBitmap)
    }

    /**
     * Get a bitmap downscaled to a size
     */
    fun createScaledBitmap(bitmap: Bitmap, maxSize: Float): Bitmap {
        // Works like createScaled, but in Float, with the limit passed in and no scale returned;
        // when no scaling is needed the same instance comes back.
        val biggerSide = Math.max(bitmap.height, bitmap.width).toFloat()
        return if (biggerSide > maxSize) {
            val scale: Float = maxSize / biggerSide
            Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * scale).toInt(),
                (bitmap.height * scale).toInt(),
                false
            )
        } else bitmap
    }

    /**
     * RotateBitmap
     */
    fun rotateBitmap(bitmap: Bitmap, rotation: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(rotation)
        // With filtering on, a rotation that is not a multiple of 90 degrees makes the result
        // larger, so it can hold the rotated image's bounding box.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Save the Bitmap to a file with specific name. This method will disable the "append mode"
     */
    fun saveBitmap(bitmap: Bitmap, fileName: String, context: Context) {
        try {
            // Passing false overwrites any existing file, and the JPEG is written at quality 100.
            // Failures are only logged, so the caller is never told about them.
            FileOutputStream(FilesHelper.getFileByName(context, fileName), false).use { fileOutputStream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)
            }
            // This is reached only when the write succeeds; after an exception the bitmap is not
            // passed on here.
            FS.bitmap_recycle(bitmap)
        } catch (exc: Exception) {
            LogHelper.d(TAG, ERROR_SAVING_BITMAP)
        }
    }

    /**
     * Create a bitmap from a file as JPG image
     * @param file
     * @return bitmap
     */
    fun fileToBitmap(file: File): Bitmap {
        return try {
            BitmapFactory.decodeFile(file.absolutePath)
        } catch (exc: Exception) {
            // Any exception while decoding yields a blank 100×100 ARGB_8888 bitmap instead.
            LogHelper.d(TAG, ERROR_DECODING_FILE_TO_GENERATE_BITMAP)
            Bitmap.createBitmap(
                DEFAULT_BITMAP_SIZE, DEFAULT_BITMAP_SIZE, Bitmap.Config.ARGB_8888
            )
        }
    }

    /**
     * Create a JPG representation of a bitmap
     * @param bitmap
     * @return ByteArray
     */
    fun bitmapToJPEGByteArray(bitmap: Bitmap): ByteArray {
        val stream = ByteArrayOutputStream()
        // The whole JPEG at quality 100 is built in memory before the bitmap is passed to
        // FS.bitmap_recycle.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)

        val byteArray = stream.toByteArray()

        FS.bitmap_recycle(bitmap)

        return byteArray
    }

    /**
     * scale is the factor createScaled applied, and it is 1.0 when the bitmap was left unchanged.
     */
    class ScaledBitmapResult(val scale: Double, val bitmap: Bitmap)
}
