package com.tortavik.lens.customviews.helpers

import android.view.View
import com.tortavik.lens.R

object AnimationsHelper {
    /** Enter animations of content fragments (ContentFragment.startFragment), as anim resource ids. */
    @JvmField val APPEAR_FROM_LEFT = R.anim.tortavik_lens_appear_from_left
    @JvmField val APPEAR_FROM_RIGHT = R.anim.tortavik_lens_appear_from_right
    @JvmField val APPEAR_FROM_BOTTOM = R.anim.tortavik_lens_appear_from_bottom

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
