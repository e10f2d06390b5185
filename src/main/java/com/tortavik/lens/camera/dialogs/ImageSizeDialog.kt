/*
 * Shows a bottom sheet about image size with try again and OK buttons, styled like the other
 * capture alerts, with the title sharing the message color. Buttons defer to a parent fragment
 * implementing ImageSizeListener and dismiss only when it returns true. No analytics event is
 * logged. Whether OK is shown comes from global settings when the view is set up. Cancelability is
 * left at the fragment default.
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
import com.tortavik.lens.databinding.ImageSizeDialogBinding
import com.tortavik.lens.extrahelpers.ThemeColorHelper
import com.tortavik.lens.helpers.FontHelper
import com.tortavik.lens.helpers.TortavikLensHelper

class ImageSizeDialog : BottomSheetDialogFragment() {

    private var binding: ImageSizeDialogBinding? = null

    /**
     * A true return from either method is the only way a button closes the sheet.
     */
    interface ImageSizeListener {
        fun onOkImageSizeClicked(): Boolean
        fun onTryAgainImageSizeClicked(): Boolean
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = ImageSizeDialogBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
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
                // The styler is built only if the background drawable loaded and both views exist,
                // so the title coloring depends on the same conditions.
                if (messageText != null && okButton != null) {
                    val styler = DialogStyler(
                        TortavikLensHelper.getSettings(),
                        ctx.isNightModeActive,
                        messageText,
                        binding?.tryAgainButton,
                        okButton
                    )
                    binding?.titleText?.let { styler.setMessageColor(it) }
                }
            }
        }
        setupButtons()
        applyFonts()
    }

    private fun setupButtons() {
        // Null if the parent fragment is not an ImageSizeListener, so both buttons then do
        // nothing.
        val listener = (parentFragment as? ImageSizeListener)
        binding?.tryAgainButton?.let {
            it.setOnClickListener { view ->
                onTryAgainClick(view, this@ImageSizeDialog, listener)
            }
        }
        binding?.okButton?.let {
            it.setOnClickListener { view ->
                onOkClick(view, this@ImageSizeDialog, listener)
            }
        }
        // Read from TortavikLensHelper.getSettings() rather than a setter, so a settings change
        // takes effect the next time the view is created. The click listener stays attached but
        // cannot be reached while the button is hidden.
        if (!TortavikLensHelper.getSettings().allowSubmitLowQualityDocsIsOn) {
            binding?.okButton?.let {
                it.visibility = View.GONE
            }
        }
    }

    private fun applyFonts() {
        FontHelper.applyCustomFont(binding?.root, null)
        binding?.titleText?.typeface = FontHelper.getTitleTypeface()
    }

    private fun onTryAgainClick(
        view: View?,
        dialog: ImageSizeDialog,
        listener: ImageSizeListener?
    ) {
        if (listener?.onTryAgainImageSizeClicked() == true) {
            // As in the other capture alerts, only the try again path calls reduceGalleryCounter
            // before dismissing.
            GalleryCounterManager.reduceGalleryCounter()
            dialog.dismissAllowingStateLoss()
        }
    }

    private fun onOkClick(
        view: View?,
        dialog: ImageSizeDialog,
        listener: ImageSizeListener?
    ) {
        // Accepting just dismisses, with no counter change and no logging.
        if (listener?.onOkImageSizeClicked() == true) {
            dialog.dismissAllowingStateLoss()
        }
    }
}
