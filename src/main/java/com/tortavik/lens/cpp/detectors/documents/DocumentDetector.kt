/*
 * Specialises QuadDetector for documents with no aspect limit. It passes the settings'
 * auto-capture confidence and margin, and uses autoSkewCorrection as the straighten flag, so with
 * it off crops are plain bounding boxes. finishCrop can trim borders and binarize a crop before
 * the base class turns it. isBlurred offers a Laplacian-variance sharpness check.
 */
package com.tortavik.lens.cpp.detectors.documents

import android.content.Context
import com.tortavik.lens.cpp.detectors.AutoCaptureListener
import com.tortavik.lens.cpp.detectors.Listener
import com.tortavik.lens.cpp.detectors.QuadDetector
import com.tortavik.lens.cpp.detectors.Quads
import com.tortavik.lens.cpp.detectors.models.DocumentDetectorSettings
import com.tortavik.lens.opencv.FrameCallback
import com.tortavik.lens.opencv.ResultCallback
import org.opencv.core.Mat
import org.opencv.core.Rect
import org.opencv.imgproc.Imgproc

/** Pages and receipts: the largest four-cornered outlines, any proportions, up to three per picture. */
class DocumentDetector(
    private val settings: DocumentDetectorSettings,
    context: Context,
    frameCallback: FrameCallback,
    resultCallback: ResultCallback,
    listener: Listener,
    autoCaptureListener: AutoCaptureListener
) : QuadDetector(frameCallback, listener, autoCaptureListener, null, settings.autoCaptureFrameConfidence,
    settings.autoCaptureMarginRatio, settings.fraudDetection, settings.autoSkewCorrection) {

    init {
        frameCallback.appendLog("DocumentDetector: OpenCV contours on the CPU (no GPU on this device), $settings")
    }

    /** True below [BLUR_THRESHOLD] sharpness, with the sharpness. */
    fun isBlurred(mat: Mat): Pair<Boolean, Float> {
        val sharpness = Quads.sharpness(mat)
        return Pair(sharpness < BLUR_THRESHOLD, sharpness.toFloat())
    }

    override fun finishCrop(crop: Mat): Mat {
        var out = crop
        // Crops of 20 pixels or less on a side are left whole. For a 1000 x 500 crop, dx = 20 and
        // dy = 10, which leaves 960 x 480.
        if (settings.cleanBorder && out.cols() > 20 && out.rows() > 20) {
            // The outline's own edge is trimmed off: 2 % on each side.
            val dx = out.cols() / 50
            val dy = out.rows() / 50
            // clone copies the region out, so the result no longer shares memory with the
            // untrimmed Mat.
            out = out.submat(Rect(dx, dy, out.cols() - 2 * dx, out.rows() - 2 * dy)).clone()
        }
        if (settings.softBinarization) {
            val gray = Quads.toGray(out)
            // Uses a 31-pixel Gaussian neighbourhood with an offset of 15: pixels darker than the
            // local weighted mean minus 15 become black and the rest white. The result is then
            // turned back into RGBA to match other crops.
            Imgproc.adaptiveThreshold(gray, gray, 255.0, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, 31, 15.0)
            out = toRgba(gray)
        }
        return out
    }

    companion object {
        const val BLUR_THRESHOLD = 50.0
    }
}
