package com.tortavik.lens.extrahelpers

import com.tortavik.lens.helpers.BoxCanvasView
import com.tortavik.lens.helpers.ImageProcessorListener
import com.tortavik.lens.opencv.ProcessorMode
import org.opencv.core.Point

/**
 * Puts the outlines found in a source frame onto the listener's BoxCanvasView, scaled to the view;
 * a landscape camera frame shown on a portrait view is turned a quarter clockwise first.
 */
object BoxDrawHelper {
    fun drawDocumentBox(points: Array<Point?>, sourceWidth: Int, sourceHeight: Int,
                        listener: ImageProcessorListener, mode: ProcessorMode?) {
        val corners = points.filterNotNull()
        if (corners.size == 4) addBox(listener.box, corners.map { it.x to it.y }, sourceWidth, sourceHeight)
    }

    fun drawBarcodeBox(corners: Array<android.graphics.Point>, listener: ImageProcessorListener, width: Int, height: Int) {
        addBox(listener.box, corners.map { it.x.toDouble() to it.y.toDouble() }, width, height)
    }

    private fun addBox(box: BoxCanvasView, points: List<Pair<Double, Double>>, width: Int, height: Int) {
        val turn = width > height && box.height > box.width
        val shownWidth = if (turn) height else width
        val shownHeight = if (turn) width else height
        // A view not laid out yet keeps the frame's own pixels.
        val scaleX = if (box.width > 0) box.width.toDouble() / shownWidth else 1.0
        val scaleY = if (box.height > 0) box.height.toDouble() / shownHeight else 1.0
        val outline = FloatArray(points.size * 2)
        points.forEachIndexed { i, (x, y) ->
            outline[2 * i] = ((if (turn) height - y else x) * scaleX).toFloat()
            outline[2 * i + 1] = ((if (turn) x else y) * scaleY).toFloat()
        }
        box.addBox(outline)
    }
}
