package com.tortavik.lens.camera.dialogs

import android.content.res.ColorStateList
import android.graphics.Color
import android.util.TypedValue
import android.widget.TextView
import com.tortavik.lens.extrahelpers.ThemeColorHelper
import com.tortavik.lens.helpers.TortavikLensSettings

/**
 * Colours a Lens bottom sheet when constructed: the message in the day or night text colour, the
 * confirming button (OK / Continue) like the submit button, "Try again" in the submit colour on no fill.
 */
class DialogStyler(
    private val settings: TortavikLensSettings,
    isNightMode: Boolean,
    messageText: TextView,
    tryAgainText: TextView? = null,
    okText: TextView? = null,
    continueText: TextView? = null,
) {
    private val messageColor = if (isNightMode) Color.WHITE else Color.rgb(33, 33, 33)

    init {
        setMessageColor(messageText)
        val context = messageText.context
        listOfNotNull(okText, continueText).forEach {
            it.backgroundTintList = ColorStateList.valueOf(ThemeColorHelper.getSubmitButtonBackgroundColor(context))
            it.setTextColor(ThemeColorHelper.getSubmitButtonFontColor(context))
        }
        tryAgainText?.let {
            it.backgroundTintList = ColorStateList.valueOf(Color.TRANSPARENT)
            it.setTextColor(if (isNightMode) Color.WHITE else ThemeColorHelper.getSubmitButtonBorderColor(context))
        }
        listOfNotNull(tryAgainText, okText, continueText).forEach {
            it.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.buttonFontSize.toFloat())
        }
    }

    fun setMessageColor(textView: TextView) {
        textView.setTextColor(messageColor)
    }
}
