/*
 * Shows a bottom sheet with Try again and OK, styles it with DialogStyler, and passes each press
 * to the parent fragment, closing the sheet only when the parent answers true.
 */
package com.tortavik.lens.camera.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.tortavik.lens.R
import com.tortavik.lens.camera.extensions.isNightModeActive
import com.tortavik.lens.helpers.FontHelper
import com.tortavik.lens.helpers.TortavikLensHelper

/**
 * Asks whether the crop just drawn is kept: OK saves it over the page, Try again starts over. The
 * parent fragment decides; the sheet closes when it returns true.
 */
class CropConfirmDialog : BottomSheetDialogFragment() {

    /**
     * Each method returns whether the sheet should close.
     */
    interface CropConfirmListener {
        fun onOkClicked(): Boolean
        fun onTryAgainClicked(): Boolean
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.crop_confirm_dialog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only the parent fragment is asked; when it does not implement the listener, presses do
        // nothing and the sheet stays open.
        val listener = parentFragment as? CropConfirmListener
        val tryAgain = view.findViewById<Button>(R.id.try_again_button)
        val ok = view.findViewById<Button>(R.id.ok_button)
        DialogStyler(TortavikLensHelper.getSettings(), view.context.isNightModeActive,
            view.findViewById<TextView>(R.id.message_text), tryAgain, ok)
        // dismissAllowingStateLoss still closes the sheet after state is saved, where dismiss
        // would throw.
        tryAgain.setOnClickListener { if (listener?.onTryAgainClicked() == true) dismissAllowingStateLoss() }
        ok.setOnClickListener { if (listener?.onOkClicked() == true) dismissAllowingStateLoss() }
        FontHelper.applyCustomFont(view, null)
    }
}
