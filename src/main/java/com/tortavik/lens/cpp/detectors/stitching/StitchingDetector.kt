package com.tortavik.lens.cpp.detectors.stitching

import android.content.Context
import com.tortavik.lens.cpp.detectors.Quads
import com.tortavik.lens.cpp.detectors.models.StitchingDetectorSettings
import com.tortavik.lens.opencv.FrameCallback
import com.tortavik.lens.opencv.ResultCallback
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc

/**
 * Long receipts: frames (BGR) taken while the camera moves down the receipt are joined into one
 * tall picture. Each frame is turned upright (portrait); the bottom quarter of the previous frame
 * is looked for in the new one, and the rows below the overlap are added at the bottom.
 */
class StitchingDetector(
    settings: StitchingDetectorSettings,
    context: Context,
    private val frameCallback: FrameCallback,
    resultCallback: ResultCallback,
    private val listener: Listener
) {
    interface Listener {
        fun onCornersDetected(corners: Mat, sourceWidth: Int, sourceHeight: Int)
        fun onError(message: String)
        /** The stitched picture so far, BGR. */
        fun onUpdatePreview(preview: Mat)
    }

    private var stitched: Mat? = null
    private var lastGray: Mat? = null
    private var closed = false

    var stitchedFramesCount = 0
        private set

    init {
        frameCallback.appendLog("StitchingDetector: OpenCV template matching on the CPU, $settings")
    }

    /** Outline of the receipt in a preview frame. */
    fun getCorners(mat: Mat) {
        if (closed) return
        val quads = Quads.find(gray(mat), null, 1)
        listener.onCornersDetected(Quads.toMat(quads), mat.cols(), mat.rows())
    }

    fun processMat(mat: Mat) {
        if (closed) return
        val frame = mat.clone()
        if (frame.cols() > frame.rows()) Core.rotate(frame, frame, Core.ROTATE_90_CLOCKWISE)
        val frameGray = gray(frame)
        val previous = lastGray
        val picture = stitched
        if (previous == null || picture == null) {
            stitched = frame
        } else {
            if (previous.size() != frameGray.size()) return listener.onError("Stitching: the frame size changed")
            val shift = shift(previous, frameGray) ?: return listener.onError("Stitching: frame does not overlap the last one")
            // A frame that hardly moved adds nothing.
            if (shift < MIN_SHIFT) return
            val joined = Mat()
            Core.vconcat(listOf(picture, frame.submat(frame.rows() - shift, frame.rows(), 0, frame.cols())), joined)
            stitched = joined
        }
        lastGray = frameGray
        stitchedFramesCount++
        frameCallback.appendLog("Stitching: frame $stitchedFramesCount, picture ${stitched!!.cols()}x${stitched!!.rows()}")
        listener.onUpdatePreview(stitched!!.clone())
    }

    /** The stitched picture in RGBA, or null before the first frame. */
    fun stitchedImage(): Mat? = stitched?.let { picture -> Mat().also { Imgproc.cvtColor(picture, it, Imgproc.COLOR_BGR2RGBA) } }

    fun close() {
        closed = true
        stitched = null
        lastGray = null
    }

    /**
     * How many rows the content moved up from [previous] to [next]: where the previous frame's
     * bottom quarter lies in the new one; null when it is not found.
     */
    private fun shift(previous: Mat, next: Mat): Int? {
        val top = previous.rows() - previous.rows() / 4
        val strip = previous.submat(top, previous.rows(), 0, previous.cols())
        val result = Mat()
        Imgproc.matchTemplate(next, strip, result, Imgproc.TM_CCOEFF_NORMED)
        val best = Core.minMaxLoc(result)
        return if (best.maxVal >= MIN_MATCH) top - best.maxLoc.y.toInt() else null
    }

    private fun gray(bgr: Mat): Mat = Mat().also { Imgproc.cvtColor(bgr, it, Imgproc.COLOR_BGR2GRAY) }

    private companion object {
        const val MIN_SHIFT = 2
        const val MIN_MATCH = 0.6
    }
}
