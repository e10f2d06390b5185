/*
 * Value holders for each detector's options. As data classes, they compare and print field by
 * field; the document, card and check detectors write theirs to the log when they are created.
 */
package com.tortavik.lens.cpp.detectors.models

/**
 * Callers such as GPUHelper pass these fields by position, so reordering them silently changes
 * meanings.
 */
data class DocumentDetectorSettings(
    val cropModelKey: String?,
    val useGpu: Boolean,
    val autoRotate: Boolean,
    val autoCapture: Boolean,
    val fraudDetection: Boolean,
    val cleanBorder: Boolean,
    val autoSkewCorrection: Boolean,
    val dewarping: Boolean,
    val softBinarization: Boolean,
    val autoCaptureFrameConfidence: Float,
    val autoCaptureMarginRatio: Float
)

data class CardDetectorSettings(
    val cropCardModelKey: String?,
    val cropModelKey: String?,
    val useGpu: Boolean,
    val autoRotate: Boolean,
    val autoCapture: Boolean,
    val isCreditCard: Boolean,
    val creditCardMarginTop: Float,
    val creditCardMarginBottom: Float,
    val creditCardAutoCaptureMode: Int,
    val fraudDetection: Boolean
)

data class CheckDetectorSettings(
    val cropModelKey: String?,
    val useGpu: Boolean,
    val autoCapture: Boolean,
    val autoCaptureFrameConfidence: Float,
    val autoCaptureMarginRatio: Float,
    val fraudDetection: Boolean
)

data class OCRDetectorSettings(
    val cropModelKey: String?,
    val ocrRegex: String?,
    val usesAlternativeOCRModel: Boolean
)

data class StitchingDetectorSettings(
    val stitchModelKey: String?,
    val useGpu: Boolean
)
