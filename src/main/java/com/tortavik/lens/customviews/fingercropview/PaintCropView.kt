/*
 * Draws the finger's stroke over the page and, when the finger lifts, reports the stroke's
 * bounding box in view pixels to the listener; init sets the line width and clears any earlier
 * stroke.
 */
package com.tortavik.lens.customviews.fingercropview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View

/**
 * A transparent layer over the page: a finger draws a line around the area to keep; when it lifts,
 * the line's bounds (inside the view) go to the listener.
 */
class PaintCropView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val path = Path()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(30, 136, 229)
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }
    private var listener: FingerCropListener? = null

    /** Starts a new drawing, with a 4 dp line. */
    fun init(dm: DisplayMetrics) {
        // Until init is called, the paint's width stays at 0, a hairline.
        paint.strokeWidth = 4 * dm.density
        path.reset()
        invalidate()
    }

    fun setListener(listener: FingerCropListener) {
        this.listener = listener
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawPath(path, paint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Clamping keeps the stroke, and so the reported rectangle, inside the view even when the
        // finger slides off it.
        val x = event.x.coerceIn(0f, width.toFloat())
        val y = event.y.coerceIn(0f, height.toFloat())
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                path.reset()
                path.moveTo(x, y)
            }
            MotionEvent.ACTION_MOVE -> path.lineTo(x, y)
            MotionEvent.ACTION_UP -> {
                path.lineTo(x, y)
                val bounds = RectF().also { path.computeBounds(it, true) }
                val rect = Rect()
                // Rounds outward so the rectangle covers every drawn point: bounds from 10.4 to
                // 20.6 become 10 to 21.
                bounds.roundOut(rect)
                // A tap without movement gives an empty rectangle and no report; the stroke stays
                // drawn until the next touch down or init.
                if (!rect.isEmpty) listener?.onCropReady(rect)
            }
            else -> return false
        }
        invalidate()
        return true
    }
}
