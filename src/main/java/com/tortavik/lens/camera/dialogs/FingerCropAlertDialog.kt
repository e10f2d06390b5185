/*
 * Shows an informational bottom sheet with a single continue button and records in analytics how
 * it was closed. A cancel (back press or outside tap) logs FINGER_CROP_ALERT_SHOW with action
 * "false" through onCancel. The continue button logs "true" and dismisses. No host callback is
 * involved. onViewCreated tints the background, styles the message, button and title, and then
 * wires the button and fonts.
 */
package com.tortavik.lens.camera.dialogs

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.tortavik.lens.R
import com.tortavik.lens.camera.extensions.isNightModeActive
import com.tortavik.lens.databinding.FingerCropDialogBinding
import com.tortavik.lens.extrahelpers.ThemeColorHelper
import com.tortavik.lens.helpers.AnalyticsEvent
import com.tortavik.lens.helpers.AnalyticsHelper
import com.tortavik.lens.helpers.AnalyticsParams
import com.tortavik.lens.helpers.FontHelper
import com.tortavik.lens.helpers.TortavikLensHelper

class FingerCropAlertDialog : BottomSheetDialogFragment() {

    private var binding: FingerCropDialogBinding? = null

    /**
     * Called only when the sheet is cancelled, not on dismissAllowingStateLoss, so a continue tap
     * is never also logged as "false".
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        context?.let {
            AnalyticsHelper.log(
                AnalyticsEvent.FINGER_CROP_ALERT_SHOW,
                it,
                AnalyticsParams.ACTION,
                "false"
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FingerCropDialogBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Skipped if there is no context or the drawable fails to load, and the title coloring is
        // skipped along with it.
        context?.let { ctx ->
            val background = ContextCompat.getDrawable(
                ctx,
                R.drawable.background_dialogs_view_tortavik_lens
            )?.let { DrawableCompat.wrap(it) }
            background?.let { bg ->
                DrawableCompat.setTint(
                    bg,
                    ThemeColorHelper.getSecondaryColorFromTortavikSettings(ctx)
                )
                binding?.container?.background = bg
                val messageText = binding?.messageText
                val continueButton = binding?.continueButton
                if (messageText != null && continueButton != null) {
                    // This sheet has no try again button, so continueText is passed by name and
                    // the other button slot is left to its default.
                    val styler = DialogStyler(
                        TortavikLensHelper.getSettings(),
                        ctx.isNightModeActive,
                        messageText,
                        continueText = continueButton
                    )
                    // The title is given the same color as the message, but only when the title
                    // view exists.
                    binding?.titleText?.let { styler.setMessageColor(it) }
                }
            }
        }
        setupButtons()
        applyFonts()
    }

    private fun setupButtons() {
        binding?.continueButton?.let {
            it.setOnClickListener { view ->
                onContinueClick(view, this@FingerCropAlertDialog)
            }
        }
    }

    private fun applyFonts() {
        FontHelper.applyCustomFont(binding?.root, null)
        // Set after applyCustomFont, so this assignment is the last one made to the title's
        // typeface.
        binding?.titleText?.typeface = FontHelper.getTitleTypeface()
    }

    private fun onContinueClick(view: View?, dialog: FingerCropAlertDialog) {
        // Logging is skipped if the fragment is detached, but the sheet is still dismissed.
        dialog.context?.let {
            AnalyticsHelper.log(
                AnalyticsEvent.FINGER_CROP_ALERT_SHOW,
                it,
                AnalyticsParams.ACTION,
                "true"
            )
        }
        dialog.dismissAllowingStateLoss()
    }

}
