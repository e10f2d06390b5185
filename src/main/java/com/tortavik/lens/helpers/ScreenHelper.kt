/*
 * Reads the display metrics for the screen's width in pixels and for dp sizes rounded to whole
 * pixels.
 */
package com.tortavik.lens.helpers

import android.content.Context
import kotlin.math.roundToInt

object ScreenHelper {
    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    fun dpToPx(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density).roundToInt()
}
