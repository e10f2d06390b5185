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
 * Asks whether the pages of a multi-page import are one document (Yes) or one document each (No).
 * Shown from an activity's fragment manager, so the listener is the parent fragment or else the
 * activity; the sheet closes when it returns true.
 */
class DocumentDetectedDialog : BottomSheetDialogFragment() {

    interface DocumentDetectedListener {
        fun onYesClick(): Boolean
        fun onNoClicked(): Boolean
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.document_detected_dialog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val listener = (parentFragment ?: activity) as? DocumentDetectedListener
        val no = view.findViewById<Button>(R.id.no_button)
        val yes = view.findViewById<Button>(R.id.yes_button)
        DialogStyler(TortavikLensHelper.getSettings(), view.context.isNightModeActive,
            view.findViewById<TextView>(R.id.message_text), no, yes)
        no.setOnClickListener { if (listener?.onNoClicked() == true) dismissAllowingStateLoss() }
        yes.setOnClickListener { if (listener?.onYesClick() == true) dismissAllowingStateLoss() }
        FontHelper.applyCustomFont(view, null)
    }
}
