/*
 * Reads the Lens colour resources and applies them to screens: submit buttons take the primary
 * colour with a white font, while the status bar and every MaterialToolbar take the secondary one.
 */
package com.tortavik.lens.extrahelpers

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.google.android.material.appbar.MaterialToolbar
import com.tortavik.lens.R

object ThemeColorHelper {
    /**
     * Both submit-button colour getters route through here.
     */
    fun getPrimaryColorFromTortavikSettings(context: Context): Int =
        ContextCompat.getColor(context, R.color.tortavik_lens_primary)

    /** Dialog sheets and the toolbars of the Lens content screens. */
    fun getSecondaryColorFromTortavikSettings(context: Context): Int =
        ContextCompat.getColor(context, R.color.tortavik_lens_secondary)

    /**
     * Background and border share the primary colour, so changing tortavik_lens_primary changes
     * both.
     */
    fun getSubmitButtonBackgroundColor(context: Context): Int = getPrimaryColorFromTortavikSettings(context)

    fun getSubmitButtonBorderColor(context: Context): Int = getPrimaryColorFromTortavikSettings(context)

    fun getSubmitButtonFontColor(context: Context): Int = Color.WHITE

    fun setSecondaryColorToStatusBar(activity: Activity) {
        activity.window.statusBarColor = getSecondaryColorFromTortavikSettings(activity)
    }

    /** Every MaterialToolbar on the activity's screen gets the secondary colour. */
    fun setSecondaryColorToMaterialToolbar(activity: Activity) {
        // Recurses through every ViewGroup, toolbars included, so toolbars nested inside others
        // are painted as well.
        fun paint(view: View) {
            if (view is MaterialToolbar) view.setBackgroundColor(getSecondaryColorFromTortavikSettings(activity))
            if (view is ViewGroup) (0 until view.childCount).forEach { paint(view.getChildAt(it)) }
        }
        paint(activity.window.decorView)
    }
}
