package com.tortavik.lens.extrahelpers

import android.content.Context
import com.tortavik.lens.helpers.FilesHelper
import org.opencv.core.Mat
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger

/** Saves a picture (RGBA, RGB or gray Mat) as a JPEG in the Lens files folder; run where it is called. */
class SaveMatTask(private val context: Context, private val mat: Mat) {

    /** Returns the new file's name (FilesHelper.getFileByName finds it). */
    fun doInBackground(): String {
        val name = "lens_${System.currentTimeMillis()}_${counter.incrementAndGet()}.jpg"
        val bgr = Mat()
        when (mat.channels()) {
            4 -> Imgproc.cvtColor(mat, bgr, Imgproc.COLOR_RGBA2BGR)
            3 -> Imgproc.cvtColor(mat, bgr, Imgproc.COLOR_RGB2BGR)
            else -> mat.copyTo(bgr)
        }
        if (!Imgcodecs.imwrite(FilesHelper.getFileByName(context, name).absolutePath, bgr)) {
            throw IOException("Could not save $name")
        }
        return name
    }

    companion object {
        private val counter = AtomicInteger()

        fun saveMat(context: Context, mat: Mat): String = SaveMatTask(context, mat).doInBackground()
    }
}
