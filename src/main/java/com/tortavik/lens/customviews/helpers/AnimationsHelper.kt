package com.tortavik.lens.customviews.helpers

import android.view.View

object AnimationsHelper {
    /** Fades [view] out over [duration] ms; with [goneAtEnd] it ends GONE at full opacity, ready to show again. */
    fun startFadeOutAnimation(view: View, duration: Int, goneAtEnd: Boolean) {
        view.animate().alpha(0f).setDuration(duration.toLong()).withEndAction {
            if (goneAtEnd) {
                view.visibility = View.GONE
                view.alpha = 1f
            }
        }.start()
    }
}
