/*
 * Shows a bottom sheet when glare is found in a capture, offering try again and, depending on
 * allowSubmitUndetectedDocsIsOn, continue. All view work runs inside binding?.apply, so nothing
 * happens if the binding is gone. Inside that block, container and the button names are binding
 * properties, while context and isCancelable still belong to the fragment. Buttons defer to a
 * parent fragment implementing GlareDetectedListener. The sheet logs and dismisses only when that
 * listener returns true.
 */
package com.tortavik.lens.camera.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.tortavik.lens.R
import com.tortavik.lens.camera.dialogs.base.GalleryCounterManager
import com.tortavik.lens.camera.extensions.isNightModeActive
import com.tortavik.lens.databinding.GlareDetectedDialogBinding
import com.tortavik.lens.extrahelpers.ThemeColorHelper
import com.tortavik.lens.helpers.AnalyticsEvent
import com.tortavik.lens.helpers.AnalyticsHelper
import com.tortavik.lens.helpers.AnalyticsParams
import com.tortavik.lens.helpers.FontHelper
import com.tortavik.lens.helpers.TortavikLensHelper

class GlareDetectedDialog : BottomSheetDialogFragment() {

    private var binding: GlareDetectedDialogBinding? = null

    /**
     * Must be set before the view is created, because onViewCreated uses it for both cancelability
     * and the OK button.
     */
    private var allowSubmitUndetectedDocsIsOn: Boolean = true

    interface GlareDetectedListener {
        fun onOkGlareDetectionClicked(): Boolean
        fun onTryAgainGlareDetectionClicked(): Boolean
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = GlareDetectedDialogBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding?.apply {
            // The message is set in code to the glare string before DialogStyler receives the
            // view.
            documentDetectedText.setText(R.string.tortavik_lens_crop_confirm_fragment_glare_detected_text)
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
                    container.background = bg

                    DialogStyler(
                        TortavikLensHelper.getSettings(),
                        ctx.isNightModeActive,
                        documentDetectedText,
                        tryAgainButton,
                        okButton
                    )
                }
            }
            // When the flag is off, back press and outside taps cannot close the sheet.
            isCancelable = allowSubmitUndetectedDocsIsOn
            // Inside apply, this is the binding, which is why setupButtons takes it as a
            // parameter.
            setupButtons(this)
            applyFonts()
        }
    }

    fun setAllowSubmitUndetectedDocsIsOn(allowSubmitUndetectedDocsIsOn: Boolean) {
        this.allowSubmitUndetectedDocsIsOn = allowSubmitUndetectedDocsIsOn
    }

    private fun setupButtons(binding: GlareDetectedDialogBinding) {
        // Null when the parent fragment does not implement GlareDetectedListener. In that case
        // neither button closes the sheet.
        val listener = (parentFragment as? GlareDetectedListener)
        binding.tryAgainButton.setOnClickListener { view ->
            onTryAgainClick(view, this, listener)
        }
        // Visibility is set explicitly in both cases rather than only hidden.
        binding.okButton.visibility = if (allowSubmitUndetectedDocsIsOn) View.VISIBLE else View.GONE
        binding.okButton.setOnClickListener { view ->
            onOkClick(view, this, listener)
        }
    }

    private fun applyFonts() {
        FontHelper.applyCustomFont(binding?.root, null)
    }

    private fun onTryAgainClick(
        view: View?,
        dialog: GlareDetectedDialog,
        listener: GlareDetectedListener?
    ) {
        // A false result or a missing host leaves the sheet open with nothing logged.
        if (listener?.onTryAgainGlareDetectionClicked() == true) {
            AnalyticsHelper.log(
                AnalyticsEvent.SUBMIT_GLARE_ALERT_SHOW,
                dialog.context,
                AnalyticsParams.ACTION,
                "try_again"
            )
            // Only retrying calls reduceGalleryCounter. The continue path does not.
            GalleryCounterManager.reduceGalleryCounter()
            dialog.dismissAllowingStateLoss()
        }
    }

    private fun onOkClick(
        view: View?,
        dialog: GlareDetectedDialog,
        listener: GlareDetectedListener?
    ) {
        if (listener?.onOkGlareDetectionClicked() == true) {
            AnalyticsHelper.log(
                AnalyticsEvent.SUBMIT_GLARE_ALERT_SHOW,
                dialog.context,
                AnalyticsParams.ACTION,
                "continue"
            )
            dialog.dismissAllowingStateLoss()
        }
    }
}
