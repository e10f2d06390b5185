/*
 * Draws a synthetic 640 x 480 frame, a light quadrilateral with known corners on a dark
 * background, encodes it to YUV and passes it once through a DocumentDetector built just for this
 * test. The detector's Listener hands the corners it finds to isGpuSupported, which sorts them and
 * compares each one with the drawn corner. Errors from either listener, or an exception from
 * processFrame, go to DocumentDetectorErrorCallback. The detector is closed in finally, so it
 * handles only that one frame.
 */
package com.tortavik.lens.cpp

import android.content.Context
import android.graphics.Bitmap
import com.tortavik.lens.cpp.detectors.AutoCaptureListener
import com.tortavik.lens.cpp.detectors.Listener
import com.tortavik.lens.cpp.detectors.documents.DocumentDetector
import com.tortavik.lens.cpp.detectors.models.DocumentDetectorSettings
import com.tortavik.lens.extrahelpers.MatHelper
import com.tortavik.lens.opencv.FrameCallback
import com.tortavik.lens.opencv.ResultCallback
import org.opencv.android.Utils
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc
import kotlin.math.hypot

/**
 * The GPU self-test: a test frame (a light sheet with known corners on a dark table) goes through
 * the document detector, and the GPU counts as working when the corners come back where they are.
 */
object GPUHelper {
    class GpuFrame(val byteArray: ByteArray, val bitmap: Bitmap)

    private const val WIDTH = 640
    private const val HEIGHT = 480
    /**
     * These are in the order sortPoints returns (top-left, top-right, bottom-right, bottom-left),
     * so index i of the sorted result is compared with index i here.
     */
    private val sheetCorners = arrayOf(Point(140.0, 80.0), Point(520.0, 100.0), Point(500.0, 400.0), Point(120.0, 380.0))

    fun getGPUFrame(context: Context): GpuFrame {
        // The background is grey 40 and the sheet is filled at 225, both opaque, which gives
        // strong contrast for both the Otsu mask and the Canny edges in Quads.find.
        val picture = Mat(HEIGHT, WIDTH, CvType.CV_8UC4, Scalar(40.0, 40.0, 40.0, 255.0))
        Imgproc.fillConvexPoly(picture, MatOfPoint(*sheetCorners), Scalar(225.0, 225.0, 225.0, 255.0))
        val bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888).also { Utils.matToBitmap(picture, it) }
        // The encoder recycles what it is given, so it gets a copy.
        return GpuFrame(BitmapGPUHelper.bitmapToByteArrayYUV(bitmap.copy(Bitmap.Config.ARGB_8888, false)), bitmap)
    }

    fun isGpuSupported(corners: Mat, context: Context): Boolean {
        val found = ArrayList<Point>()
        MatHelper.getCornersFromMat(corners, found)
        // Fewer than four points cannot match the sheet, so the test fails; if there are more,
        // only the first four are compared.
        if (found.size < 4) return false
        val sorted = MatCornersHelper.sortPoints(found.take(4).toTypedArray())
        // This is 3 % of the 800-pixel diagonal, so each corner may be off by at most 24 pixels.
        val tolerance = 0.03 * hypot(WIDTH.toDouble(), HEIGHT.toDouble())
        // A null from sortPoints compares as false, so all four corners must be present and within
        // tolerance.
        return sorted.indices.all { i -> sorted[i]?.let { hypot(it.x - sheetCorners[i].x, it.y - sheetCorners[i].y) <= tolerance } == true }
    }

    /** Runs the self-test on a detector of its own and tells [callback] the outcome. */
    fun checkGPUSupport(context: Context, cropModelKey: String?, callback: (Boolean) -> Unit) {
        val reportError = DocumentDetectorErrorCallback(callback)
        // The positional values are: useGpu and autoSkewCorrection on; autoRotate, autoCapture,
        // fraudDetection, cleanBorder, dewarping and softBinarization off; confidence and margin
        // 0.
        val settings = DocumentDetectorSettings(cropModelKey, true, false, false, false, false, true, false, false, 0f, 0f)
        val detector = DocumentDetector(settings, context, FrameCallback(), ResultCallback(), object : Listener {
            override fun onCornersDetected(corners: Mat, sourceWidth: Int, sourceHeight: Int) {
                callback(isGpuSupported(corners, context))
            }

            override fun onError(message: String) = reportError(message)
        }, object : AutoCaptureListener {
            // Auto capture is never started here, so these stay empty and only errors are passed
            // on.
            override fun onCornersDetected(corners: Mat, sourceWidth: Int, sourceHeight: Int) {}
            override fun onDone() {}
            override fun onWaiting() {}
            override fun onProgress(progress: Float) {}
            override fun onError(message: String) = reportError(message)
        })
        try {
            // The width and height given here match the 640 x 480 picture that getGPUFrame
            // encodes.
            detector.processFrame(getGPUFrame(context).byteArray, WIDTH, HEIGHT)
        } catch (e: Exception) {
            // A thrown exception is reported like a detector error, with a fallback text when it
            // has no message.
            reportError(e.message ?: "GPU test failed")
        } finally {
            // This runs after success or failure, so the detector's stored corners are always
            // released.
            detector.close()
        }
    }
}
