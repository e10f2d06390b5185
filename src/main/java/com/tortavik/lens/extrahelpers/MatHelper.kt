package com.tortavik.lens.extrahelpers

import android.graphics.Bitmap
import com.tortavik.lens.helpers.Frame
import org.opencv.android.Utils
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

object MatHelper {
    /** A raw (NV21) camera frame as a BGR Mat of the frame's size. */
    fun getMatFromFrame(frame: Frame): Mat {
        val yuv = Mat(frame.height + frame.height / 2, frame.width, CvType.CV_8UC1)
        yuv.put(0, 0, frame.data, 0, frame.width * (frame.height + frame.height / 2))
        return Mat().also { Imgproc.cvtColor(yuv, it, Imgproc.COLOR_YUV2BGR_NV21) }
    }

    /** A BGR Mat as a bitmap [width] pixels wide (the Mat's own width when not positive). */
    fun geScaledBitmapFromMat(mat: Mat, width: Int): Bitmap {
        val targetWidth = if (width > 0) width else mat.cols()
        val targetHeight = maxOf(1, mat.rows() * targetWidth / mat.cols())
        val rgba = Mat()
        Imgproc.resize(mat, rgba, Size(targetWidth.toDouble(), targetHeight.toDouble()), 0.0, 0.0, Imgproc.INTER_AREA)
        Imgproc.cvtColor(rgba, rgba, Imgproc.COLOR_BGR2RGBA)
        return Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888).also { Utils.matToBitmap(rgba, it) }
    }

    /** Appends the points of a corners Mat (two values per point); an empty Mat adds none. */
    fun getCornersFromMat(corners: Mat, out: ArrayList<Point>) {
        if (corners.empty()) return
        require(corners.channels() * corners.cols() == 2) { "Not a corners Mat: $corners" }
        val values = Mat()
        corners.convertTo(values, CvType.CV_32F)
        val data = FloatArray((values.total() * values.channels()).toInt())
        values.get(0, 0, data)
        for (i in data.indices step 2) out.add(Point(data[i].toDouble(), data[i + 1].toDouble()))
    }
}
