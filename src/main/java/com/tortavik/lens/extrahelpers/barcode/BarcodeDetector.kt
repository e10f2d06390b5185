package com.tortavik.lens.extrahelpers.barcode

import android.graphics.Bitmap
import android.graphics.Point
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import com.tortavik.lens.cpp.ExportLogsCpp

/**
 * Reads 1D and 2D barcodes with ZXing. Camera frames (NV21) give outlines turned by the camera's
 * rotation; auto capture is done once the same barcodes were read in [STEADY_READS] frames in a row.
 */
class BarcodeDetector(private val listener: Listener, private val autoCaptureListener: AutoCaptureListener) {
    interface Listener {
        fun onBarcodesDetected(barcodes: List<Barcode>, width: Int, height: Int)
        fun onError(message: String)
    }

    interface AutoCaptureListener {
        fun onBarcodesDetected(barcodes: List<Barcode>, width: Int, height: Int)
        fun onDone()
        fun onError(message: String)
    }

    private var closed = false
    private var lastValues: List<String> = emptyList()
    private var steadyReads = 0

    fun processFrame(data: ByteArray, width: Int, height: Int, rotation: Int) {
        if (closed) return
        try {
            val (barcodes, w, h) = readFrame(data, width, height, rotation)
            listener.onBarcodesDetected(barcodes, w, h)
        } catch (e: Exception) {
            listener.onError("Barcode reading failed: ${e.message}")
        }
    }

    fun processFrameWithAutoCapture(data: ByteArray, width: Int, height: Int, rotation: Int) {
        if (closed) return
        try {
            val (barcodes, w, h) = readFrame(data, width, height, rotation)
            val values = barcodes.map { it.rawValue }.sorted()
            steadyReads = if (values.isNotEmpty() && values == lastValues) steadyReads + 1 else if (values.isNotEmpty()) 1 else 0
            lastValues = values
            autoCaptureListener.onBarcodesDetected(barcodes, w, h)
            if (steadyReads >= STEADY_READS && !closed) {
                steadyReads = 0
                autoCaptureListener.onDone()
            }
        } catch (e: Exception) {
            autoCaptureListener.onError("Barcode reading failed: ${e.message}")
        }
    }

    /**
     * Reads a still picture. Outlines are given in the picture turned a quarter clockwise (a
     * point x, y of the bitmap is height - y, x), the frame the crop code maps back from.
     */
    fun crop(bitmap: Bitmap, width: Int, height: Int, rotation: Int,
             onSuccess: (List<Barcode>, Int, Int) -> Unit, onFailure: () -> Unit) {
        val barcodes = try {
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            read(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)).map { result ->
                toBarcode(result, bitmap.width, bitmap.height) { x, y -> Point(bitmap.height - y, x) }
            }
        } catch (e: Exception) {
            ExportLogsCpp.append("Barcode reading failed: ${e.message}")
            return onFailure()
        }
        onSuccess(barcodes, width, height)
    }

    fun close() {
        closed = true
    }

    private fun readFrame(data: ByteArray, width: Int, height: Int, rotation: Int): Triple<List<Barcode>, Int, Int> {
        val results = read(PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false))
        val barcodes = results.map { result ->
            toBarcode(result, width, height) { x, y ->
                when (rotation) {
                    90 -> Point(height - y, x)
                    180 -> Point(width - x, height - y)
                    270 -> Point(y, width - x)
                    else -> Point(x, y)
                }
            }
        }
        val turned = rotation == 90 || rotation == 270
        return Triple(barcodes, if (turned) height else width, if (turned) width else height)
    }

    private fun read(source: LuminanceSource): List<Result> {
        val hints = mapOf(DecodeHintType.TRY_HARDER to true)
        val results = try {
            GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(BinaryBitmap(HybridBinarizer(source)), hints).toList()
        } catch (e: NotFoundException) {
            emptyList()
        }
        results.forEach { ExportLogsCpp.append("Barcode ${it.barcodeFormat}: ${it.text}") }
        return results
    }

    /**
     * The outline around a result's points: ZXing gives finder centres (2D) or the ends of the
     * scan line (1D), so the box around them is widened, and a flat 1D box given some height.
     */
    private fun toBarcode(result: Result, width: Int, height: Int, turn: (Int, Int) -> Point): Barcode {
        val points = result.resultPoints.filterNotNull()
        var left = points.minOf { it.x }.toDouble()
        var right = points.maxOf { it.x }.toDouble()
        var top = points.minOf { it.y }.toDouble()
        var bottom = points.maxOf { it.y }.toDouble()
        // Finder centres sit 3.5 modules in from a 2D code's edge (a quarter of their span in a version 1 QR code).
        val pad = maxOf(right - left, bottom - top) * 0.3
        val padY = if (bottom - top < (right - left) * 0.2) (right - left) * 0.25 else pad
        left = (left - pad).coerceAtLeast(0.0)
        right = (right + pad).coerceAtMost(width - 1.0)
        top = (top - padY).coerceAtLeast(0.0)
        bottom = (bottom + padY).coerceAtMost(height - 1.0)
        val corners = listOf(left to top, right to top, right to bottom, left to bottom)
            .map { (x, y) -> turn(x.toInt(), y.toInt()) }.toTypedArray()
        return Barcode(result.text, corners)
    }

    private companion object {
        const val STEADY_READS = 3
    }
}
