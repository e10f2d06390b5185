/*
 * Callbacks a detector fires toward its handler: stitching previews and errors, auto-capture
 * progress and completion, green-box outlines, and OCR results.
 */
package com.tortavik.lens.extrahelpers

import org.opencv.core.Mat

/** The detectors' events as ImageProcessor handles them; the OCR and waiting events have empty defaults. */
interface OcrEventsListener {
    fun updatePreviewStitching(stitchedPreviewMat: Mat)
    fun onAutoCaptureCreditCardDone(outMat: Mat)
    fun onAutoCaptureDone()
    fun onCaptureOCRDone(score: Double, ocrText: String, ocrImage: Mat) {}
    fun onAutoCaptureOCRDone(score: Double, ocrText: String, ocrImage: Mat) {}
    fun onCaptureOCRProgress(score: Double, ocrText: String) {}
    fun onAutoCaptureOCRProgress(score: Double, ocrText: String) {}
    fun onAutoCaptureWaiting() {}
    /**
     * The corners Mat comes with the width and height of the picture it was found in.
     */
    fun drawGreenBox(cornersMat: Mat, sourceWidth: Int, sourceHeight: Int)
    fun onDocumentDetectorError(message: String)
    fun onAutoCaptureProgress(progress: Float)
    fun onStitchingError(message: String)
}
