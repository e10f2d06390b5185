package com.tortavik.lens.cpp.detectors.checks

import android.content.Context
import com.tortavik.lens.cpp.detectors.AutoCaptureCreditCardListener
import com.tortavik.lens.cpp.detectors.Listener
import com.tortavik.lens.cpp.detectors.QuadDetector
import com.tortavik.lens.cpp.detectors.models.CheckDetectorSettings
import com.tortavik.lens.opencv.FrameCallback
import com.tortavik.lens.opencv.ResultCallback
import org.opencv.core.Mat

/**
 * Bank checks (about 6 x 2.75 in): outlines whose long side is 1.8 to 2.9 times the short one;
 * crops always lie wide. Auto capture hands over the cropped check.
 */
class CheckDetector(
    settings: CheckDetectorSettings,
    context: Context,
    frameCallback: FrameCallback,
    resultCallback: ResultCallback,
    listener: Listener,
    private val checkListener: AutoCaptureCreditCardListener
) : QuadDetector(frameCallback, listener, checkListener, 1.8..2.9, settings.autoCaptureFrameConfidence,
    settings.autoCaptureMarginRatio, settings.fraudDetection) {
    private var orientation = 0

    init {
        frameCallback.appendLog("CheckDetector: OpenCV contours on the CPU, $settings")
    }

    /** The device's orientation (CameraOrientation.value), noted in the log with each change. */
    fun setOrientation(value: Int) {
        if (value != orientation) frameCallback.appendLog("CheckDetector: orientation $value")
        orientation = value
    }

    override fun processFrameWithAutoCapture(data: ByteArray, width: Int, height: Int) {
        autoCapture(data, width, height) { quad -> checkListener.onCreditCardDone(cropFrame(data, width, height, quad)) }
    }

    override fun orient(crop: Mat): Int = super.orient(crop) + orientLandscape(crop)
}
