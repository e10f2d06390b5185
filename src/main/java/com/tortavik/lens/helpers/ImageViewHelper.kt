/*
 * Loads image files into ImageViews: one background thread reads the file's bounds, picks a
 * power-of-two sample size, decodes the reduced bitmap and posts it to the main thread.
 */
package com.tortavik.lens.helpers

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import java.io.File
import java.util.concurrent.Executors

object ImageViewHelper {
    private val executor = Executors.newSingleThreadExecutor()

    /** Decodes [file] off the main thread, downsampled to about the view's size, and shows it in [imageView]. */
    fun loadImage(context: Context, imageView: ImageView, file: File) {
        // Before layout the view measures 0, so the 96 dp floor keeps the target positive.
        val target = maxOf(imageView.width, imageView.height, (96 * context.resources.displayMetrics.density).toInt())
        executor.execute {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, bounds)
            var sample = 1
            // A 4000 px edge with target 1000 gives sample 2, then 4, then stops; an unreadable
            // file decodes to null and leaves the view unchanged.
            while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= target) sample *= 2
            val bitmap = BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
            if (bitmap != null) Handler(Looper.getMainLooper()).post { imageView.setImageBitmap(bitmap) }
        }
    }
}
