package com.tortavik.lens.cpp.detectors.cards

import android.content.Context
import com.tortavik.lens.cpp.detectors.AutoCaptureCreditCardListener
import com.tortavik.lens.cpp.detectors.Listener
import com.tortavik.lens.cpp.detectors.QuadDetector
import com.tortavik.lens.cpp.detectors.models.CardDetectorSettings
import com.tortavik.lens.opencv.FrameCallback
import com.tortavik.lens.opencv.ResultCallback
import org.opencv.core.Mat

/**
 * Cards (ID-1, 85.6 x 54 mm): outlines whose long side is 1.35 to 1.85 times the short one; crops
 * lie wide when autoRotate is on. Auto capture hands over the cropped card, or for business cards
 * just says done so that a still is taken.
 */
class CardDetector(
    private val settings: CardDetectorSettings,
    context: Context,
    frameCallback: FrameCallback,
    resultCallback: ResultCallback,
    listener: Listener,
    private val cardListener: AutoCaptureCreditCardListener
) : QuadDetector(frameCallback, listener, cardListener, 1.35..1.85, CARD_CONFIDENCE, CARD_MARGIN,
    settings.fraudDetection) {

    init {
        frameCallback.appendLog("CardDetector: OpenCV contours on the CPU, $settings")
    }

    override fun processFrameWithAutoCapture(data: ByteArray, width: Int, height: Int) {
        autoCapture(data, width, height) { quad -> cardListener.onCreditCardDone(cropFrame(data, width, height, quad)) }
    }

    fun processFrameWithBusinessAutoCapture(data: ByteArray, width: Int, height: Int) {
        autoCapture(data, width, height) { cardListener.onDone() }
    }

    override fun orient(crop: Mat): Int {
        val turns = super.orient(crop)
        return if (settings.autoRotate) orientLandscape(crop) + turns else turns
    }

    private companion object {
        const val CARD_CONFIDENCE = 0.8f
        const val CARD_MARGIN = 0.02f
    }
}
