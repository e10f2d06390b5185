/*
 * Invoked with a screen and whether its client id was accepted; a refusal is logged and the screen
 * finished, and acceptance does nothing.
 */
package com.tortavik.lens.camera.views

import androidx.fragment.app.FragmentActivity
import com.tortavik.lens.helpers.LogHelper

/** A screen whose client id is refused closes. */
internal class PartnerValidationCallback : (FragmentActivity, Boolean) -> Unit {
    override fun invoke(activity: FragmentActivity, valid: Boolean) {
        if (!valid) {
            LogHelper.e("PartnerValidation", "client id refused, closing ${activity.javaClass.simpleName}")
            activity.finish()
        }
    }
}
