/*
 * Converts dp to pixels by display density, unrounded: 3 dp at 2.625 gives 7.875.
 */
package com.tortavik.lens.helpers

import android.content.Context

object ViewHelper {
    fun dpToPxFloat(context: Context, dp: Int): Float = dp * context.resources.displayMetrics.density
}
