package com.tortavik.lens.cpp.detectors

import com.tortavik.lens.opencv.FrameCallback
import org.json.JSONArray
import org.json.JSONObject
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.imgproc.Imgproc
import kotlin.math.hypot
import kotlin.math.min

/**
 * What the document, card and check detectors share: outlines in preview frames (NV21), auto
 * capture once one stays still for [STEADY_FRAMES] frames, and cropping stills (RGBA Mats).
 * Stills come turned a quarter counterclockwise (the camera's landscape); crops are turned back.
 */
abstract class QuadDetector(
    protected val frameCallback: FrameCallback,
    private val listener: Listener,
    protected val autoCaptureListener: AutoCaptureListener,
    private val aspect: ClosedFloatingPointRange<Double>?,
    private val frameConfidence: Float,
    private val marginRatio: Float,
    private val fraudDetection: Boolean,
    private val straighten: Boolean = true
) : FraudDetectorContract {
    protected var closed = false
        private set
    private var lastCorners = Mat()
    private var steadyCorners: Array<Point>? = null
    private var steadyFrames = 0
    private val label = javaClass.simpleName

    /** No screen-photo model runs here, so there are no probabilities. */
    override val lcdProbabilities: Pair<DoubleArray?, DoubleArray?>? = null
    final override var detectedObjects: JSONArray? = null
        private set

    fun processFrame(data: ByteArray, width: Int, height: Int) {
        if (closed) return
        val quads = Quads.find(Quads.nv21ToGray(data, width, height), aspect, MAX_DOCUMENTS)
        listener.onCornersDetected(Quads.toMat(quads), width, height)
    }

    open fun processFrameWithAutoCapture(data: ByteArray, width: Int, height: Int) {
        autoCapture(data, width, height) { autoCaptureListener.onDone() }
    }

    /** Progress grows while the outline keeps still and clear of the frame's edges; then [done]. */
    protected fun autoCapture(data: ByteArray, width: Int, height: Int, done: (Quad) -> Unit) {
        if (closed) return
        val margin = marginRatio * min(width, height)
        val quad = Quads.find(Quads.nv21ToGray(data, width, height), aspect, 1).firstOrNull()?.takeIf { q ->
            q.score >= frameConfidence &&
                q.corners.all { it.x >= margin && it.y >= margin && it.x <= width - margin && it.y <= height - margin }
        }
        if (quad == null) {
            steadyCorners = null
            steadyFrames = 0
            autoCaptureListener.onCornersDetected(Mat(), width, height)
            if (!closed) autoCaptureListener.onWaiting()
            return
        }
        val moved = steadyCorners?.let { last -> last.indices.maxOf { dist(last[it], quad.corners[it]) } }
        steadyFrames = if (moved != null && moved <= STEADY_MOVE * hypot(width.toDouble(), height.toDouble())) steadyFrames + 1 else 1
        steadyCorners = quad.corners
        autoCaptureListener.onCornersDetected(Quads.toMat(listOf(quad)), width, height)
        if (closed) return
        autoCaptureListener.onProgress(min(1f, steadyFrames.toFloat() / STEADY_FRAMES))
        if (steadyFrames >= STEADY_FRAMES && !closed) {
            steadyCorners = null
            steadyFrames = 0
            frameCallback.appendLog("$label: auto capture after $STEADY_FRAMES steady frames")
            done(quad)
        }
    }

    /**
     * Cuts the documents found in [src] into [cropped], [rotated] and [flipped] (first, second and
     * third biggest; only the biggest unless [all]) and returns how many. [cropProbabilities] get
     * each outline's score, [rotationProbabilities] the quarter turns (index 0..3) given to the
     * first crop.
     */
    fun cropImage(src: Mat, cropped: Mat, rotated: Mat, flipped: Mat, cropProbabilities: FloatArray,
                  rotationProbabilities: FloatArray, all: Boolean = true): Int {
        if (closed) return 0
        val quads = Quads.find(Quads.toGray(src), aspect, if (all) MAX_DOCUMENTS else 1)
        lastCorners = Quads.toMat(quads)
        val outputs = listOf(cropped, rotated, flipped)
        quads.forEachIndexed { i, quad ->
            val crop = finishCrop(Quads.cut(src, quad, straighten))
            val turns = Math.floorMod(orient(crop), 4)
            crop.copyTo(outputs[i])
            if (i < cropProbabilities.size) cropProbabilities[i] = quad.score.toFloat()
            if (i == 0 && turns < rotationProbabilities.size) rotationProbabilities[turns] = 1f
        }
        if (fraudDetection) {
            detectedObjects = JSONArray(quads.map { quad ->
                JSONObject().put("label", label).put("score", quad.score)
                    .put("corners", JSONArray(quad.corners.flatMap { listOf(it.x, it.y) }))
            })
        }
        frameCallback.appendLog("$label: ${quads.size} found in ${src.cols()}x${src.rows()}")
        return quads.size
    }

    /** The corners of the last cropImage, as onCornersDetected gives them. */
    fun getRect(out: Mat) {
        lastCorners.copyTo(out)
    }

    fun close() {
        closed = true
        lastCorners.release()
    }

    /** Last touches on a crop before it is turned. */
    protected open fun finishCrop(crop: Mat): Mat = crop

    /** Turns [crop] upright and returns how many quarter turns clockwise that took. */
    protected open fun orient(crop: Mat): Int {
        Core.rotate(crop, crop, Core.ROTATE_90_CLOCKWISE)
        return 1
    }

    /** Cards and checks lie wide: a crop that stands tall is turned back a quarter (-1). */
    protected fun orientLandscape(crop: Mat): Int {
        if (crop.rows() <= crop.cols()) return 0
        Core.rotate(crop, crop, Core.ROTATE_90_COUNTERCLOCKWISE)
        return -1
    }

    /** The crop [quad] of an NV21 frame, upright, in RGBA. */
    protected fun cropFrame(data: ByteArray, width: Int, height: Int, quad: Quad): Mat {
        val crop = finishCrop(Quads.cut(Quads.nv21ToRgba(data, width, height), quad, straighten))
        orient(crop)
        return crop
    }

    protected fun toRgba(gray: Mat): Mat = Mat().also { Imgproc.cvtColor(gray, it, Imgproc.COLOR_GRAY2RGBA) }

    companion object {
        const val MAX_DOCUMENTS = 3
        const val STEADY_FRAMES = 5
        /** Largest corner movement between steady frames, as a share of the frame's diagonal. */
        const val STEADY_MOVE = 0.02
    }
}
