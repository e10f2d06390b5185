/*
 * Shows a bottom sheet when no document was found in a capture, with a try again button and, if
 * allowed, a continue button. Each button first asks the parent fragment, which must implement
 * DocumentNotDetectedListener, and only a true answer logs an analytics action and dismisses the
 * sheet. onViewCreated tints the background, hands the views to DialogStyler and then reads
 * allowSubmitUndetectedDocsIsOn. That means setAllowSubmitUndetectedDocsIsOn must be called before
 * the view is created.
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
import com.tortavik.lens.databinding.DocumentNotDetectedDialogBinding
import com.tortavik.lens.extrahelpers.ThemeColorHelper
import com.tortavik.lens.helpers.AnalyticsEvent
import com.tortavik.lens.helpers.AnalyticsHelper
import com.tortavik.lens.helpers.AnalyticsParams
import com.tortavik.lens.helpers.FontHelper
import com.tortavik.lens.helpers.TortavikLensHelper

class DocumentNotDetectedDialog : BottomSheetDialogFragment() {

    /**
     * Held only between onCreateView and onDestroyView. Every access uses ?. so a callback that
     * arrives after the view is gone does nothing.
     */
    private var binding: DocumentNotDetectedDialogBinding? = null

    /**
     * Defaults to true, so if the setter is never called the sheet is cancelable and shows the OK
     * button.
     */
    private var allowSubmitUndetectedDocsIsOn: Boolean = true

    /**
     * Each method returns whether the host accepted the choice. Only a true result closes the
     * sheet.
     */
    interface DocumentNotDetectedListener {
        fun onOkDocumentDetectionClicked(): Boolean
        fun onTryAgainDocumentDetectionClicked(): Boolean
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DocumentNotDetectedDialogBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Styling runs only when a context is attached and the drawable loads. If either is
        // missing, the layout defaults stay and DialogStyler is never built. The drawable is
        // wrapped so DrawableCompat can tint it.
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
                val okButton = binding?.okButton
                if (messageText != null && okButton != null) {
                    DialogStyler(
                        TortavikLensHelper.getSettings(),
                        ctx.isNightModeActive,
                        messageText,
                        binding?.tryAgainButton,
                        okButton
                    )
                }
            }
        }
        // When submitting undetected documents is off, back press and outside taps cannot close
        // the sheet, so the user has to pick try again.
        isCancelable = allowSubmitUndetectedDocsIsOn
        setupButtons()
        applyFonts()
    }

    fun setAllowSubmitUndetectedDocsIsOn(allowSubmitUndetectedDocsIsOn: Boolean) {
        this.allowSubmitUndetectedDocsIsOn = allowSubmitUndetectedDocsIsOn
    }

    private fun setupButtons() {
        // Resolved once at setup. If the parent fragment does not implement the interface, this is
        // null and both buttons leave the sheet open.
        val listener = (parentFragment as? DocumentNotDetectedListener)
        binding?.tryAgainButton?.let {
            it.setOnClickListener { view ->
                onTryAgainClick(view, this@DocumentNotDetectedDialog, listener)
            }
        }
        if (!allowSubmitUndetectedDocsIsOn) {
            binding?.okButton?.let {
                it.visibility = View.GONE
            }
        }
        binding?.okButton?.let {
            it.setOnClickListener { view ->
                onOkClick(view, this@DocumentNotDetectedDialog, listener)
            }
        }
    }

    private fun applyFonts() {
        FontHelper.applyCustomFont(binding?.root, null)
    }

    private fun onTryAgainClick(
        view: View?,
        dialog: DocumentNotDetectedDialog,
        listener: DocumentNotDetectedListener?
    ) {
        // For a false result or a missing host, nothing is logged and the sheet stays.
        if (listener?.onTryAgainDocumentDetectionClicked() == true) {
            AnalyticsHelper.log(
                AnalyticsEvent.SUBMIT_NO_DOCUMENT_ALERT_SHOW,
                dialog.context,
                AnalyticsParams.ACTION,
                "try_again"
            )
            // Only the try again path calls reduceGalleryCounter. Continuing leaves the counter as
            // it was.
            GalleryCounterManager.reduceGalleryCounter()
            // dismissAllowingStateLoss closes the sheet even if the host state has already been
            // saved, instead of throwing.
            dialog.dismissAllowingStateLoss()
        }
    }

    private fun onOkClick(
        view: View?,
        dialog: DocumentNotDetectedDialog,
        listener: DocumentNotDetectedListener?
    ) {
        // Same pattern as try again, but logs the continue action under the same event.
        if (listener?.onOkDocumentDetectionClicked() == true) {
            AnalyticsHelper.log(
                AnalyticsEvent.SUBMIT_NO_DOCUMENT_ALERT_SHOW,
                dialog.context,
                AnalyticsParams.ACTION,
                "continue"
            )
            dialog.dismissAllowingStateLoss()
        }
    }
}
