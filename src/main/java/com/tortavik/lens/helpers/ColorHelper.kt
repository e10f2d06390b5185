package com.tortavik.lens.helpers

import android.graphics.Color

object ColorHelper {
    /** A colour string such as "#RRGGBB" or "#AARRGGBB" as a colour int; null when unset or unparsable. */
    fun colorFromString(color: String?): Int? =
        color?.let { runCatching { Color.parseColor(it.trim()) }.getOrNull() }
}
