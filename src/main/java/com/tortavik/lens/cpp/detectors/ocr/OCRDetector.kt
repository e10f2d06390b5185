/*
 * Camera frames (NV21) and still pictures are turned to portrait, cut down to the scan window and
 * read by one Tesseract engine, which the first read starts. The line that is read is then tested
 * against the optional pattern. processFrame and processImage report each read on its own to
 * Listener, while processFrameWithAutoCapture carries lastMatch and steadyReads across frames and
 * reports to AutoCaptureListener. After close, each process method returns at once.
 */
package com.tortavik.lens.cpp.detectors.ocr

import android.content.Context
import com.tortavik.lens.cpp.__common.getBoundingBox
import com.tortavik.lens.cpp.detectors.Quads
import com.tortavik.lens.cpp.detectors.models.OCRDetectorSettings
import com.tortavik.lens.opencv.FrameCallback
import com.tortavik.lens.opencv.ResultCallback
import org.json.JSONObject
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.Rect
import org.bytedeco.javacpp.BytePointer
import org.bytedeco.tesseract.TessBaseAPI
import org.bytedeco.tesseract.global.tesseract

/**
 * Reads, with Tesseract, the text inside the scan window ([boundingBox], in portrait frame pixels) and matches it
 * against ocrRegex (without one, any text). A match is done; anything else is progress. Auto
 * capture is done once the same match was read in [STEADY_READS] frames in a row.
 */
class OCRDetector(
    private val boundingBox: Rect,
    settings: OCRDetectorSettings,
    context: Context,
    private val frameCallback: FrameCallback,
    resultCallback: ResultCallback,
    private val listener: Listener,
    private val autoCaptureListener: AutoCaptureListener
) {
    interface Listener {
        fun onProgress(score: Double, text: String)
        fun onDone(score: Double, text: String, mat: Mat)
    }

    interface AutoCaptureListener {
        fun onProgress(score: Double, text: String)
        fun onDone(score: Double, text: String, mat: Mat)
        fun onWaiting()
    }

    /**
     * A null or blank ocrRegex leaves this null, and then any non-blank text counts as a match.
     */
    private val regex = settings.ocrRegex?.takeIf { it.isNotBlank() }?.toRegex()
    private var engine: TessBaseAPI? = null
    /**
     * Set even when Init fails, so a missing language file is tried and logged once; later reads
     * then return empty text with score 0.
     */
    private var engineStarted = false
    private var lastMatch: String? = null
    private var steadyReads = 0
    private var closed = false

    fun processFrame(data: ByteArray, width: Int, height: Int) {
        if (closed) return
        val window = window(upright(Quads.nv21ToRgba(data, width, height)), boundingBox)
        val (score, text, match) = read(window)
        if (match != null) listener.onDone(score, match, window) else listener.onProgress(score, text)
    }

    fun processFrameWithAutoCapture(data: ByteArray, width: Int, height: Int) {
        if (closed) return
        val window = window(upright(Quads.nv21ToRgba(data, width, height)), boundingBox)
        val (score, text, match) = read(window)
        // Counts consecutive frames with the same match: reads AB12, AB12, AB12 give 1, 2, 3; a
        // different match restarts at 1 and a frame without one drops it to 0.
        steadyReads = if (match != null && match == lastMatch) steadyReads + 1 else if (match != null) 1 else 0
        lastMatch = match
        when {
            // Empty text, as when the engine did not start, waits instead of showing progress.
            text.isEmpty() -> autoCaptureListener.onWaiting()
            steadyReads >= STEADY_READS -> {
                // Reset after reporting while lastMatch stays, so the same text held in view fires
                // onDone again after three more frames, on the sixth.
                steadyReads = 0
                autoCaptureListener.onDone(score, match!!, window)
            }
            else -> autoCaptureListener.onProgress(score, text)
        }
    }

    /** A still picture: its window is [viewWidth] x [viewHeight] percent of it, centred. */
    fun processImage(mat: Mat, viewWidth: Int, viewHeight: Int) {
        if (closed) return
        val picture = upright(mat.clone())
        val window = window(picture, getBoundingBox(picture.cols(), picture.rows(), viewWidth, viewHeight))
        val (score, text, match) = read(window)
        if (match != null) listener.onDone(score, match, window) else listener.onProgress(score, text)
    }

    fun close() {
        closed = true
        engine?.End()
        engine = null
    }

    private fun read(window: Mat): Triple<Double, String, String?> {
        val (text, score) = recognize(Quads.toGray(window))
        // With a pattern, the match is the first substring it finds, not the whole line: pattern
        // \d+ on "No 42" gives "42".
        val match = if (regex != null) regex.find(text)?.value else text.takeIf { it.isNotBlank() }
        frameCallback.appendLog("OCRDetector: read \"$text\" (score ${"%.2f".format(score)}), match: $match")
        return Triple(score, text, match)
    }

    /** Tesseract's reading of a gray picture, and its mean confidence (0..1). */
    private fun recognize(gray: Mat): Pair<String, Double> {
        if (!engineStarted) {
            engineStarted = true
            // Init returns 0 when the English data loaded; single-line mode reads the whole window
            // as one line of text.
            engine = TessBaseAPI().takeIf { it.Init(TESSDATA, "eng") == 0 }?.apply { SetPageSegMode(tesseract.PSM_SINGLE_LINE) }
            if (engine == null) frameCallback.appendLog("OCRDetector: no Tesseract data in $TESSDATA")
        }
        val api = engine ?: return "" to 0.0
        // Copies the one-channel 8-bit picture row by row, matching SetImage's one byte per pixel
        // and cols bytes per row.
        val pixels = ByteArray(gray.cols() * gray.rows())
        gray.get(0, 0, pixels)
        api.SetImage(pixels, gray.cols(), gray.rows(), 1, gray.cols())
        val result: BytePointer? = api.GetUTF8Text()
        val text = result?.string?.trim().orEmpty()
        result?.deallocate()
        // MeanTextConf runs from 0 to 100, so 87 becomes 0.87.
        return text to api.MeanTextConf() / 100.0
    }

    /** The scan window is set on a portrait screen: landscape pictures are turned clockwise first. */
    private fun upright(mat: Mat): Mat {
        if (mat.cols() > mat.rows()) Core.rotate(mat, mat, Core.ROTATE_90_CLOCKWISE)
        return mat
    }

    private fun window(mat: Mat, box: Rect): Mat {
        val inside = Quads.clip(box, mat.cols(), mat.rows())
        // The clone gives the window its own pixels, apart from the whole picture; a box that
        // clips to nothing makes the whole picture the window.
        return if (inside.area() > 0) mat.submat(inside).clone() else mat
    }

    companion object {
        private const val STEADY_READS = 3
        /** Where Tesseract's language data lies (TESSDATA_PREFIX, else Debian's tesseract-ocr-eng). */
        private val TESSDATA = System.getenv("TESSDATA_PREFIX") ?: "/usr/share/tesseract-ocr/5/tessdata"

        fun createOCRJSON(score: Double, text: String, imagePath: String? = null): JSONObject =
            JSONObject().put("score", score).put("text", text).apply { imagePath?.let { put("image_path", it) } }
    }
}
