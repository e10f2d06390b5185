package com.tortavik.lens.helpers

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

object FontHelper {
    /** The Compose buttons' typeface; null keeps the theme's. */
    val buttonTypeface: Typeface? = null

    /** Titles: the bold system font. */
    fun getTitleTypeface(): Typeface = Typeface.DEFAULT_BOLD

    /** Sets [typeface] on every TextView under [view]; without a typeface the views keep their own font. */
    fun applyCustomFont(view: View?, typeface: Typeface?) {
        if (typeface == null) return
        when (view) {
            is TextView -> view.typeface = typeface
            is ViewGroup -> for (i in 0 until view.childCount) applyCustomFont(view.getChildAt(i), typeface)
        }
    }
}
