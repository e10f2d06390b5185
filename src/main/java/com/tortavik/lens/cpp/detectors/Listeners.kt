package com.tortavik.lens.cpp.detectors

import org.json.JSONArray
import org.opencv.core.Mat

/**
 * Corners found in a frame of sourceWidth x sourceHeight: a Mat of 4 points (CV_32FC2) per
 * document, each group ordered top-left, top-right, bottom-right, bottom-left; empty when none.
 */
interface Listener {
    fun onCornersDetected(corners: Mat, sourceWidth: Int, sourceHeight: Int)
    fun onError(message: String)
}

/** Auto capture: progress (0..1) grows while a document stays still; onDone when it is captured. */
interface AutoCaptureListener {
    fun onCornersDetected(corners: Mat, sourceWidth: Int, sourceHeight: Int)
    fun onDone()
    fun onWaiting()
    fun onProgress(progress: Float)
    fun onError(message: String)
}

/** Auto capture that hands over the cropped card itself (RGBA). */
interface AutoCaptureCreditCardListener : AutoCaptureListener {
    fun onCreditCardDone(out: Mat)
}

/**
 * Fraud checks of the last cropped picture: probabilities that it is a photo of a screen (first)
 * and of a real document (second), and the objects found, as JSON.
 */
interface FraudDetectorContract {
    val lcdProbabilities: Pair<DoubleArray?, DoubleArray?>?
    val detectedObjects: JSONArray?
}
