/*
 * The setters change the window's size and corners and ask for a redraw; onDraw works the window
 * out again from the current view size each time.
 */
package com.tortavik.lens.customviews.focusview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/**
 * Dims the camera preview except for a centred, rounded scan window whose size is a percentage of
 * the view (by default 80 % wide and 10 % high, the OCR detector's defaults).
 */
class FocusView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var rateWidth = 80
    private var rateHeight = 10
    private var cornerRadius = 0f
    private val dim = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(150, 0, 0, 0) }
    private val frame = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 3f
    }

    init {
        // Makes the view fill its parent when it is added without layout params of its own.
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    fun setRateWidth(rate: Int) {
        // Limited to 1..100 percent, so the window is never empty nor larger than the view.
        rateWidth = rate.coerceIn(1, 100)
        invalidate()
    }

    fun setRateHeight(rate: Int) {
        rateHeight = rate.coerceIn(1, 100)
        invalidate()
    }

    fun setRoundedCorner(radius: Float) {
        cornerRadius = radius
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // For a 1080 x 1920 view at 80 and 10 percent: w = 864, h = 192, window from (108, 864) to
        // (972, 1056).
        val w = width * rateWidth / 100f
        val h = height * rateHeight / 100f
        val window = RectF((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2)
        val path = Path().apply {
            // Even-odd fill leaves the overlap of the two shapes, which is the window, undimmed.
            fillType = Path.FillType.EVEN_ODD
            addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
            addRoundRect(window, cornerRadius, cornerRadius, Path.Direction.CW)
        }
        canvas.drawPath(path, dim)
        canvas.drawRoundRect(window, cornerRadius, cornerRadius, frame)
    }
}
