package com.tortavik.lens.extrahelpers

import android.content.Context
import androidx.core.content.ContextCompat
import com.tortavik.lens.R

object ThemeColorHelper {
    fun getPrimaryColorFromTortavikSettings(context: Context): Int =
        ContextCompat.getColor(context, R.color.tortavik_lens_primary)
}
