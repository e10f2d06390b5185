package com.tortavik.lens.helpers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

/**
 * Overlay on the camera preview with the outlines the detectors found, in view coordinates
 * (BoxDrawHelper maps them). Boxes may be added from the processing thread.
 */
class BoxCanvasView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val boxes = mutableListOf<FloatArray>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GREEN
        style = Paint.Style.STROKE
        strokeWidth = 6f
    }

    /** Outlines drawn now, each as x0, y0, x1, y1, ... */
    val drawnBoxes: List<FloatArray> get() = synchronized(boxes) { boxes.toList() }

    fun clear() {
        synchronized(boxes) { boxes.clear() }
        postInvalidate()
    }

    fun addBox(points: FloatArray) {
        synchronized(boxes) { boxes.add(points) }
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (box in drawnBoxes) {
            val path = Path()
            path.moveTo(box[0], box[1])
            for (i in 2 until box.size step 2) path.lineTo(box[i], box[i + 1])
            path.close()
            canvas.drawPath(path, paint)
        }
    }
}
