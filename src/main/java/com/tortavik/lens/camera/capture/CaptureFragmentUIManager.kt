/*
 * Drives the capture screen's controls for a camera fragment. It reads shared settings and stored
 * preferences, decides which buttons, pickers and hints are visible, and wires their taps to the
 * fragment's camera manager, capture and gallery calls. The fragment calls onViewCreated once to
 * build the document-type carousel and run refreshSettings; onSettingsUpdate repeats that refresh
 * when the settings sheet reports a change, and onResume restores zoom, torch, hints and the back
 * preview. A carousel pick goes through onDocumentTypeSelected, which may ask for confirmation
 * before switchDocumentTypes resets the session and changes the selected type. The stored page
 * count, the stored carousel index and the fragment's label list are shared with the fragment and
 * link these paths.
 */
package com.tortavik.lens.camera.capture

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AnimationUtils
import androidx.core.content.ContextCompat
import com.appdynamics.eumagent.runtime.InstrumentationCallbacks
import com.fullstory.FS
import com.tortavik.lens.R
import com.tortavik.lens.camera.views.InfoActivity
import com.tortavik.lens.customviews.focusview.FocusView
import com.tortavik.lens.customviews.horizontalPickerView.PickerAdapter
import com.tortavik.lens.customviews.horizontalPickerView.SliderLayoutManager
import com.tortavik.lens.databinding.FragmentCaptureBinding
import com.tortavik.lens.databinding.LayoutStitchingBinding
import com.tortavik.lens.extrahelpers.GalleryHelper
import com.tortavik.lens.helpers.AnalyticsEvent
import com.tortavik.lens.helpers.AnalyticsHelper
import com.tortavik.lens.helpers.AnalyticsParams
import com.tortavik.lens.helpers.DialogsHelper
import com.tortavik.lens.helpers.DocumentType
import com.tortavik.lens.helpers.ExportLogsHelper
import com.tortavik.lens.helpers.FilesHelper
import com.tortavik.lens.helpers.FontHelper
import com.tortavik.lens.helpers.ImageViewHelper
import com.tortavik.lens.helpers.LogHelper
import com.tortavik.lens.helpers.ScreenHelper
import com.tortavik.lens.helpers.SessionHelper
import com.tortavik.lens.helpers.TortavikLensHelper
import com.tortavik.lens.helpers.ViewHelper
import com.tortavik.lens.helpers.events.LensWombatUpdateEvent
import com.tortavik.lens.helpers.preferences.Preferences
import com.tortavik.lens.settings.settings.SettingsBottomSheet
import com.tortavik.lens.settings.settings.SettingsListener
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * Keeps UI state between calls: the cached receipt animation, the carousel index last switched to,
 * the stitched preview height and a flag that blocks a second confirmation dialog. It also serves
 * as the listener for the settings sheet it opens, so sheet changes come back through
 * onSettingsUpdate and onFileSelectedFromExplorer.
 */
internal class CaptureFragmentUIManager(private val captureFragment: CaptureFragment, private val preferences: Preferences) : SettingsListener {

    /**
     * Both bindings are read from the fragment once, at construction. The manager must therefore
     * be created after the fragment has inflated its views, and these fields keep pointing at
     * those same view objects afterwards.
     */
    private var binding: FragmentCaptureBinding = captureFragment.binding
    private var stitchingBinding: LayoutStitchingBinding = captureFragment.lyStitchingBinding
    /**
     * Loaded once on a background thread by startLongReceiptAnimation and reused afterwards.
     * hideCaptureHint stops it but keeps the instance.
     */
    private var frameAnimation: AnimationDrawable? = null
    /**
     * Carousel position of the last completed switch. Because it starts at -1, the first
     * switchDocumentTypes call passes the position != currentDocumentIndex check for any valid
     * index, and later calls with the same index do nothing.
     */
    private var currentDocumentIndex = -1
    /**
     * Pixel height the stitched preview reached after the previous heightAnimation call. A value
     * of 0 means no page has been shown in the preview yet, which selects the direct-sizing branch
     * there.
     */
    private var lastPreviewHeight: Float = 0f
    private var focusView: FocusView? = null
    /**
     * Set while the switch-confirmation dialog is up, so repeated selection callbacks from the
     * carousel do not stack dialogs. Both dialog outcomes clear it.
     */
    private var isDialogShowing = false

    /**
     * Builds the carousel, the detection indicator and the gallery thumbnail, then runs the full
     * refresh that binds listeners and applies the visibility settings.
     */
    fun onViewCreated() {
        setupDocumentTypes()
        updateDetectIndicator()
        updateGalleryPreview()
        refreshSettings()
    }

    /**
     * Shared by onViewCreated and onSettingsUpdate, so each step here must be safe to run again.
     * Order matters. updateGalleryVisibility runs before updateMoreMenu, whose info-button path
     * may override the gallery layout for the OTHER type. updateBrowseIconVisibility runs last so
     * that it keeps a browse icon updateMoreMenu has just made visible.
     */
    private fun refreshSettings() {
        bindCaptureButton()
        updateDocumentTypesVisibility()
        bindFlashListeners()
        bindGalleryListeners()
        bindCloseButton()
        bindMoreMenuListener()
        bindRemoveHint()
        bindZoomListener()
        setupSwitchCamera()
        applyCustomFont()
        updateGalleryVisibility()
        updateAutoCaptureState()
        updateTorchButtons()
        updateZoomVisibility()
        setupPoweredBy()
        updateMoreMenu()
        bindInfoListeners()
        updateBrowseIconVisibility()
    }

    /**
     * INVISIBLE rather than GONE keeps the carousel's space reserved in the layout when the
     * setting is off.
     */
    private fun updateDocumentTypesVisibility() {

        if (TortavikLensHelper.settings.showDocumentTypes) {
            binding.documentTypesPicker.visibility = View.VISIBLE
        } else {
            binding.documentTypesPicker.visibility = View.INVISIBLE
        }

    }

    /**
     * The visible flash buttons do not switch the torch themselves. They click the matching
     * switch, and that switch's change listener flips the torch based on the camera manager's
     * current state rather than the switch's checked value. One pair serves the plain screen and
     * the other the back-preview state; updateTorchIcon decides which of them is shown.
     */
    private fun bindFlashListeners() {
        binding.torchSwitch.setOnCheckedChangeListener { _, _ ->
            setTorch(!captureFragment.cameraManager.isTorchOn)
        }
        InstrumentationCallbacks.setOnClickListenerCalled(binding.flashButton) {
            AnalyticsHelper.log(AnalyticsEvent.CAMERA_FLASH, captureFragment.context, AnalyticsParams.SOURCE, "flashButton")
            binding.torchSwitch.performClick()
        }

        binding.torchSwitchBackPreview.setOnCheckedChangeListener { _, _ ->
            setTorch(!captureFragment.cameraManager.isTorchOn)
        }
        InstrumentationCallbacks.setOnClickListenerCalled(binding.flashButtonBackPreview) {
            AnalyticsHelper.log(AnalyticsEvent.CAMERA_FLASH, captureFragment.context, AnalyticsParams.SOURCE, "flashButton")
            binding.torchSwitchBackPreview.performClick()
        }


        // A tap on the back-preview thumbnail passes control to the fragment with a fixed set of
        // arguments.
        InstrumentationCallbacks.setOnClickListenerCalled(binding.frameBackPreview) {
            captureFragment.checkAutoSubmitDocumentOnCapture(Pair(false, 0f), false, false, true)
        }
    }

    /**
     * The icon and the thumbnail preview are two faces of the same gallery entry, so both open the
     * same picker.
     */
    private fun bindGalleryListeners() {
        InstrumentationCallbacks.setOnClickListenerCalled(binding.galleryIcon) {
            openGallery()
        }
        InstrumentationCallbacks.setOnClickListenerCalled(binding.galleryPreview) {
            openGallery()
        }
    }

    /**
     * Chooses between the plain gallery icon and a thumbnail of the user's most recent photo. The
     * galleryIcon setting forces the plain icon without reading the gallery. Otherwise the
     * thumbnail is used only when GalleryHelper returns a bitmap, and a null result falls back to
     * the icon. Without a context nothing changes.
     */
    private fun updateGalleryPreview() {
        val context = captureFragment.context ?: return

        if (TortavikLensHelper.settings.galleryIcon) {
            binding.galleryIcon.visibility = View.VISIBLE
            binding.galleryPreview.visibility = View.INVISIBLE
            return
        }

        val bitmapLastImageTaken = GalleryHelper.getLastImageTakenByUser(context)
        if (bitmapLastImageTaken != null) {
            binding.galleryIcon.visibility = View.INVISIBLE
            binding.galleryPreview.visibility = View.VISIBLE
            binding.galleryPreviewImage.setImageBitmap(bitmapLastImageTaken)
        } else {
            binding.galleryIcon.visibility = View.VISIBLE
            binding.galleryPreview.visibility = View.INVISIBLE
        }
    }

    /**
     * Rebuilds the fragment's label list from the configured document types, in the configured
     * order, and wires the carousel to it. The list is cleared first so repeated calls do not
     * duplicate entries. Later code maps a position back to a type by comparing these localized
     * strings, so the label text is the only link between a carousel slot and its type.
     */
    private fun setupDocumentTypes() {
        captureFragment.documentTypesList.clear()

        // Labels are resolved through the fragment's resources, so the list is filled only while
        // the fragment is attached; otherwise the carousel is built over an empty list.
        if (captureFragment.isAdded) {
            // setup document types
            val documentTypes = TortavikLensHelper.settings.documentTypes
            if (!documentTypes.isNullOrEmpty()) {
                for (documentType in documentTypes) {
                    // Each branch also passes its type to setDefaultDocumentType, which records
                    // the label as the selected label when that type is the configured default.
                    when (documentType) {
                        DocumentType.RECEIPT -> {
                            val receiptString = getStringById(R.string.tortavik_lens_receipt_label)
                            setDefaultDocumentType(DocumentType.RECEIPT, receiptString)
                            captureFragment.documentTypesList.add(receiptString)
                        }

                        DocumentType.LONG_RECEIPT -> {
                            val longReceiptString = getStringById(R.string.tortavik_lens_long_receipt_label)
                            setDefaultDocumentType(DocumentType.LONG_RECEIPT, longReceiptString)
                            captureFragment.documentTypesList.add(longReceiptString)
                        }

                        DocumentType.BILL -> {
                            val billString = getStringById(R.string.tortavik_lens_bill_label)
                            setDefaultDocumentType(DocumentType.BILL, billString)
                            captureFragment.documentTypesList.add(billString)
                        }

                        DocumentType.OTHER -> {
                            val otherString = getStringById(R.string.tortavik_lens_other_label)
                            setDefaultDocumentType(DocumentType.OTHER, otherString)
                            captureFragment.documentTypesList.add(otherString)
                        }

                        DocumentType.ANY_DOCUMENT -> {
                            val anyDocumentString = getStringById(R.string.tortavik_lens_any_document_label)
                            setDefaultDocumentType(DocumentType.ANY_DOCUMENT, anyDocumentString)
                            captureFragment.documentTypesList.add(anyDocumentString)
                        }

                        DocumentType.CREDIT_CARD -> {
                            val creditCardString = getStringById(R.string.tortavik_lens_credit_card_label)
                            setDefaultDocumentType(DocumentType.CREDIT_CARD, creditCardString)
                            captureFragment.documentTypesList.add(creditCardString)
                        }

                        DocumentType.BUSINESS_CARD -> {
                            val businessCardString = getStringById(R.string.tortavik_lens_business_card_label)
                            setDefaultDocumentType(DocumentType.BUSINESS_CARD, businessCardString)
                            captureFragment.documentTypesList.add(businessCardString)
                        }

                        DocumentType.CHECK -> {
                            val checkString = getStringById(R.string.tortavik_lens_check_label)
                            setDefaultDocumentType(DocumentType.CHECK, checkString)
                            captureFragment.documentTypesList.add(checkString)
                        }

                        DocumentType.CODE -> {
                            val codeString = getStringById(R.string.tortavik_lens_code_label)
                            setDefaultDocumentType(DocumentType.CODE, codeString)
                            captureFragment.documentTypesList.add(codeString)
                        }

                        DocumentType.W2 -> {
                            val w2String = getStringById(R.string.tortavik_lens_w2_label)
                            setDefaultDocumentType(DocumentType.W2, w2String)
                            captureFragment.documentTypesList.add(w2String)
                        }

                        DocumentType.W9 -> {
                            val w9String = getStringById(R.string.tortavik_lens_w9_label)
                            setDefaultDocumentType(DocumentType.W9, w9String)
                            captureFragment.documentTypesList.add(w9String)
                        }

                        DocumentType.BARCODES -> {
                            val barcodesString = getStringById(R.string.tortavik_lens_barcode_label)
                            setDefaultDocumentType(DocumentType.BARCODES, barcodesString)
                            captureFragment.documentTypesList.add(barcodesString)
                        }

                        DocumentType.BANK_STATEMENTS -> {
                            val bankStatementsString = getStringById(R.string.tortavik_lens_bank_statements_label)
                            setDefaultDocumentType(DocumentType.BANK_STATEMENTS, bankStatementsString)
                            captureFragment.documentTypesList.add(bankStatementsString)
                        }

                        DocumentType.INSURANCE_CARD -> {
                            val insuranceCardString = getStringById(R.string.tortavik_lens_insurance_card_label)
                            setDefaultDocumentType(DocumentType.INSURANCE_CARD, insuranceCardString)
                            captureFragment.documentTypesList.add(insuranceCardString)
                        }

                        DocumentType.PASSPORT -> {
                            val passportString = getStringById(R.string.tortavik_lens_passport_label)
                            setDefaultDocumentType(DocumentType.PASSPORT, passportString)
                            captureFragment.documentTypesList.add(passportString)
                        }

                        DocumentType.DRIVER_LICENSE -> {
                            val driverLicenseString = getStringById(R.string.tortavik_lens_driver_license_label)
                            setDefaultDocumentType(DocumentType.DRIVER_LICENSE, driverLicenseString)
                            captureFragment.documentTypesList.add(driverLicenseString)
                        }

                        DocumentType.NUTRITION_FACTS -> {
                            val nutritionFactsString = getStringById(R.string.tortavik_lens_nutrition_facts_label)
                            setDefaultDocumentType(DocumentType.NUTRITION_FACTS, nutritionFactsString)
                            captureFragment.documentTypesList.add(nutritionFactsString)
                        }

                        DocumentType.SHIPPING_LABEL -> {
                            val shippingLabelString = getStringById(R.string.tortavik_lens_shipping_label_label)
                            setDefaultDocumentType(DocumentType.SHIPPING_LABEL, shippingLabelString)
                            captureFragment.documentTypesList.add(shippingLabelString)
                        }
                    }
                }
            }
        }

        // Without a context the carousel keeps its previous layout manager and adapter, although
        // the label list above has already been rebuilt or cleared.
        val context = captureFragment.context ?: return

        // Both ends are padded by half the screen width minus 30 dp. For a 1080 px wide screen
        // where 30 dp converts to 90 px, each side gets 540 - 90 = 450 px.
        val carouselCenter = ScreenHelper.getScreenWidth(context) / 2 - ScreenHelper.dpToPx(context, 30)
        binding.documentTypesPicker.setPadding(carouselCenter, 0, carouselCenter, 0)
        // Two paths select a type. The layout manager reports the item it settles on, and a tap
        // scrolls to the tapped item and selects it directly. Both can report the same position;
        // switchDocumentTypes ignores a position equal to currentDocumentIndex, so the second
        // report does not switch again.
        binding.documentTypesPicker.layoutManager = SliderLayoutManager(context).apply {
            callback = object : SliderLayoutManager.SelectionCallback {
                override fun onItemSelected(position: Int) {
                    onDocumentTypeSelected(position)
                }
            }
        }
        binding.documentTypesPicker.adapter = PickerAdapter().apply {
            setData(captureFragment.documentTypesList)
            setCallback(object : PickerAdapter.ItemClickCallback {
                override fun onItemClicked(view: View) {
                    binding.documentTypesPicker.smoothScrollToPosition(
                        binding.documentTypesPicker.getChildLayoutPosition(
                            view
                        )
                    )
                    onDocumentTypeSelected(binding.documentTypesPicker.getChildLayoutPosition(view))
                }
            })
        }

    }

    /**
     * In React Native hosting mode the info request leaves this screen as an EventBus message
     * carrying status "open" and msg "info_button" for the host to handle. In every other case the
     * native InfoActivity is started.
     */
    private fun bindInfoListeners() {
        InstrumentationCallbacks.setOnClickListenerCalled(binding.browseIcon) {
            captureFragment.openBrowserOption()
        }

        InstrumentationCallbacks.setOnClickListenerCalled(binding.infoButton) {
            if (TortavikLensHelper.settings.isReactNative) {
                val eventData = JSONObject().apply {
                    put("status", "open")
                    put("msg", "info_button")
                }
                EventBus.getDefault().post(LensWombatUpdateEvent(eventData))
            } else {
                val intent = Intent(captureFragment.activity, InfoActivity::class.java)
                captureFragment.startActivity(intent)
            }
        }
    }

    /**
     * Shows the long-receipt guide while the stored guide counter is positive, using up one count
     * each time it is shown. A counter of 3 therefore shows it on the next three long-receipt
     * selections. The dismiss listener is bound whenever the counter is positive, even if the
     * guide was not shown because there was no context.
     */
    private fun showGuideIfNeeded() {

        if (preferences.guideCounter > 0) {

            if (captureFragment.context != null) {
                preferences.guideCounter -= 1
                showCaptureHint()
                startLongReceiptAnimation()
            }

            InstrumentationCallbacks.setOnClickListenerCalled(binding.longReceiptGuideButton) {
                hideCaptureHint()
            }


        }
    }

    /**
     * Visibility is set here only when the setting is on, while the click listener is bound in
     * either case.
     */
    private fun setupSwitchCamera() {
        if (TortavikLensHelper.settings.switchCameraIsOn) {
            binding.switchCameraButton.visibility = View.VISIBLE
        }

        InstrumentationCallbacks.setOnClickListenerCalled(binding.switchCameraButton) {
            captureFragment.cameraManager.switchCamera()
        }
    }

    /**
     * The toggle's checked state after the click selects 2x or 1x zoom. The value is saved before
     * the camera zooms, so applyZoomLevel can restore it in onResume.
     */
    private fun bindZoomListener() {
        InstrumentationCallbacks.setOnClickListenerCalled(binding.zoomToggle) {
            val zoom = if (binding.zoomToggle.isChecked) {
                2f
            } else {
                1f
            }
            preferences.zoomLevel = zoom
            captureFragment.cameraManager.zoomCamera(zoom)
        }
    }

    /**
     * Both views depend on the stored page count. This is therefore called whenever that count may
     * have changed, such as after a session reset or on resume.
     */
    private fun refreshGalleryState() {
        updateStitchCounter()
        updateBackPreview()
    }

    /**
     * Both gallery views are disabled before the picker request so that a repeated tap does not
     * start a second request.
     */
    private fun openGallery() {
        binding.galleryIcon.isEnabled = false
        binding.galleryPreview.isEnabled = false

        AnalyticsHelper.log(AnalyticsEvent.CAMERA_GALLERY_OPEN, captureFragment.context, AnalyticsParams.SOURCE, "galleryButton")

        GalleryHelper.requestGallery(captureFragment, captureFragment.pickMediaResultLauncher)
    }

    /**
     * The guide takes the place of the bottom controls while it is visible. hideCaptureHint brings
     * them back and stops the receipt animation if it is running.
     */
    private fun showCaptureHint() {
        binding.longReceiptGuide.visibility = View.VISIBLE
        binding.bottomControls.container.visibility = View.INVISIBLE
    }

    private fun hideCaptureHint() {
        binding.longReceiptGuide.visibility = View.GONE
        binding.bottomControls.container.visibility = View.VISIBLE
        frameAnimation?.let {
            if (it.isRunning) it.stop()
        }
    }

    private fun showStitchingLayout() {
        stitchingBinding.stitchingContainer.visibility = View.VISIBLE
    }

    private fun hideStitchingLayout() {
        stitchingBinding.stitchingContainer.visibility = View.GONE
    }

    private fun hideStitchingAndGuide() {
        hideStitchingLayout()
        hideCaptureHint()
    }

    /**
     * The bar starts at a fixed 85 and is spun by a rotation animation resource.
     * updateAutoCaptureProgress later overwrites the progress with values from the camera.
     */
    private fun showAutoCaptureProgress() {
        val context = captureFragment.context
        if (context != null) {
            binding.autoCaptureProgressBar.visibility = View.VISIBLE
            binding.autoCaptureProgressBar.progress = 85
            val anim = AnimationUtils.loadAnimation(context, R.anim.tortavik_lens_rotate)
            binding.autoCaptureProgressBar.startAnimation(anim)

        }
    }

    /**
     * Discards the current session. The page counter goes to 0, two log lines are appended, and
     * the session helper drops the old session before starting a new one. Callers refresh the
     * counter-dependent views afterwards, as confirmDocumentSwitch does.
     */
    private fun resetSession() {
        preferences.galleryCounter = 0

        ExportLogsHelper.appendLog("sessionDropped()", captureFragment.context)
        ExportLogsHelper.appendLog("showCamera()", captureFragment.context)

        SessionHelper.dropSession()
        SessionHelper.startNewSession()
    }

    /**
     * Removes the rotation started by showAutoCaptureProgress before the bar is hidden.
     */
    private fun hideAutoCaptureProgress() {
        binding.autoCaptureProgressBar.clearAnimation()
        binding.autoCaptureProgressBar.visibility = View.INVISIBLE
    }

    private fun updateBackPreview() {
        // back preview is shown once at least one page was captured
        binding.frameBackPreview.visibility = if (preferences.galleryCounter > 0) View.VISIBLE else View.GONE

        if (preferences.galleryCounter > 0) {
            loadLastSessionThumbnail()
        }
    }

    /**
     * With automatic light detection on, both flash buttons are hidden and the icon is left alone.
     * Otherwise updateTorchIcon shows one of the two buttons and redraws the icon. Without a
     * context nothing happens.
     */
    private fun updateTorchButtons() {
        if (captureFragment.context != null) {
            if (preferences.autoLightDetection) {
                hideTorchButtons()
            } else {
                updateTorchIcon()
            }
        }
    }

    private fun hideTorchButtons() {
        binding.flashButton.visibility = View.GONE
        binding.flashButtonBackPreview.visibility = View.GONE
    }

    /**
     * Exactly one flash button is shown: the back-preview variant once at least one page has been
     * captured, and the plain one before that, in line with updateBackPreview.
     */
    private fun updateTorchIcon() {
        if (preferences.galleryCounter > 0) {
            binding.flashButton.visibility = View.GONE
            binding.flashButtonBackPreview.visibility = View.VISIBLE
        } else {
            binding.flashButton.visibility = View.VISIBLE
            binding.flashButtonBackPreview.visibility = View.GONE
        }

        // The icon reflects the camera manager's torch state, not the switch's checked state. The
        // cast below requires both drawables to be layer lists and throws otherwise.
        val idTorchDrawable = if (captureFragment.cameraManager.isTorchOn) {
            R.drawable.ic_tortavik_lens_torch
        } else {
            R.drawable.ic_tortavik_lens_torch_slash
        }

        val flashIcon = ContextCompat.getDrawable(
            captureFragment.requireContext(), idTorchDrawable
        ) as LayerDrawable

        // set drawable for buttons
        binding.torchSwitch.background = flashIcon
        binding.torchSwitchBackPreview.background = flashIcon

        // store torch mode
        preferences.isTorchModeEnabled = captureFragment.cameraManager.isTorchOn
    }

    /**
     * The text always shows the stored page count, but the counter layout is visible only when the
     * stitch-counter setting is on.
     */
    private fun updateStitchCounter() {
        binding.stitchCounterLayout.visibility =
            if (TortavikLensHelper.settings.showStitchCounterNumber) View.VISIBLE else View.GONE
        binding.stitchCounterText.text = preferences.galleryCounter.toString()
    }

    private fun updateGalleryVisibility() {
        if (TortavikLensHelper.settings.galleryIsOn) {
            binding.galleryLayout.visibility = View.VISIBLE
        } else {
            binding.galleryLayout.visibility = View.INVISIBLE
        }
    }

    /**
     * Logs the auto-capture start event each time this runs with hands-free capture on, and that
     * includes every settings refresh.
     */
    private fun updateAutoCaptureState() {
        if (captureFragment.context != null) {
            if (preferences.handsFreeDocumentCapture) {
                AnalyticsHelper.log(AnalyticsEvent.CAMERA_AUTO_CAPTURE_START, captureFragment.context, null, null)
                showAutoCaptureProgress()
            } else {
                hideAutoCaptureProgress()
            }
        }
    }

    private fun updateZoomVisibility() {
        if (TortavikLensHelper.settings.zoomIsOn) {
            binding.zoomLayout.visibility = View.VISIBLE
        } else {
            binding.zoomLayout.visibility = View.INVISIBLE
        }
    }

    /**
     * The powered-by link is shown or removed according to a stored preference, but its click
     * listener is bound either way.
     */
    private fun setupPoweredBy() {
        binding.poweredBeTortavik.visibility = if (preferences.showPoweredByTortavik) View.VISIBLE else View.GONE
        InstrumentationCallbacks.setOnClickListenerCalled(binding.poweredBeTortavik) {
            onPoweredByClicked(it)
        }
    }

    /**
     * When the more menu is off, the info path takes its place. updateInfoButton decides on the
     * info and browse buttons and may change the close icon. With the menu on, neither button is
     * touched here.
     */
    private fun updateMoreMenu() {
        if (TortavikLensHelper.settings.moreMenuIsOn) {
            binding.moreMenuButton.visibility = View.VISIBLE
        } else {
            binding.moreMenuButton.visibility = View.GONE
            updateInfoButton()
        }
    }

    /**
     * The check is for null only, so any non-null showInfoButton value shows the info and browse
     * buttons and swaps the close button's icon before applying the OTHER overrides.
     */
    private fun updateInfoButton() {
        if (TortavikLensHelper.settings.showInfoButton != null) {
            binding.infoButton.visibility = View.VISIBLE
            binding.browseIcon.visibility = View.VISIBLE
            FS.Resources_setImageResource(binding.closeButton, R.drawable.ic_tortavik_lens_xmark)
            updateOtherButtons()
        } else {
            binding.infoButton.visibility = View.GONE
            binding.browseIcon.visibility = View.GONE
        }
    }

    /**
     * For the OTHER type, separate settings override the browse icon and gallery layout chosen
     * earlier in the refresh. Every other type keeps those earlier values.
     */
    private fun updateOtherButtons() {
        if (captureFragment.documentTypeSelected == CaptureFragment.SelectedDocumentType.OTHER) {
            binding.browseIcon.visibility =
                if (TortavikLensHelper.settings.browseOtherIsOn) View.VISIBLE else View.GONE
            binding.galleryLayout.visibility =
                if (!TortavikLensHelper.settings.galleryOtherIsOn) View.INVISIBLE else View.VISIBLE
        }
    }

    /**
     * Keeps the icon visible if an earlier step made it so, and otherwise shows it only when
     * showBrowserButton is set. Because it reads the current visibility, it must run after
     * updateMoreMenu within a refresh.
     */
    private fun updateBrowseIconVisibility() {
        binding.browseIcon.visibility =
            if (binding.browseIcon.visibility == View.VISIBLE || TortavikLensHelper.settings.showBrowserButton) View.VISIBLE else View.GONE
    }

    /**
     * Replaces the overlay inside the green-box container with a new FocusView. Optional settings
     * supply the height and width rates, truncated to Int, and a corner radius converted from dp
     * to pixels; an unset value leaves its setter uncalled. The old view is removed before the
     * context check, so without a context the container ends up empty.
     */
    private fun setupFocusView() {
        captureFragment.lytLinearGreenBox.removeAllViews()
        focusView?.invalidate()

        val context = captureFragment.context ?: return
        focusView = FocusView(context, null)
        val rateHeight = TortavikLensHelper.settings.ocrViewHeight
        if (rateHeight != null) { focusView?.setRateHeight(rateHeight.toInt()) }
        val rateWidth = TortavikLensHelper.settings.ocrViewWidth
        if (rateWidth != null) {
            focusView?.setRateWidth(rateWidth.toInt())
        }
        val cornerRadius = TortavikLensHelper.settings.ocrViewCornerRadius
        if (cornerRadius != null) {
            val pxValue = ViewHelper.dpToPxFloat(context, cornerRadius.toInt())
            focusView?.setRoundedCorner(pxValue)
        }

        captureFragment.lytLinearGreenBox.addView(focusView)
    }


    /**
     * Reapplies the OTHER overrides when the carousel lands again on the position already stored.
     * The label is compared to the localized OTHER label, so a null context makes the comparison
     * fail and leaves visibility unchanged.
     */
    private fun updateOtherOptions(position : Int) {
        val value = captureFragment.documentTypesList[position]
        val finalOther = captureFragment.context?.getString(R.string.tortavik_lens_other_label)
        if (value == finalOther) {
            binding.browseIcon.visibility =
                if (TortavikLensHelper.settings.browseOtherIsOn) View.VISIBLE else View.GONE
            binding.galleryLayout.visibility =
                if (TortavikLensHelper.settings.galleryOtherIsOn) View.VISIBLE else View.INVISIBLE
        }
    }

    /**
     * With hands-free capture off, the progress bar is removed and the white camera icon is used.
     * With it on, the bar is shown and the regular camera icon is used. onResume applies the same
     * rule inline.
     */
    private fun updateAutoCaptureIcon() {

        val context = captureFragment.context ?: return

        if (!preferences.handsFreeDocumentCapture) {
            binding.autoCaptureProgressBar.visibility = View.GONE
            binding.captureButton.background = ContextCompat.getDrawable(context, R.drawable.ic_tortavik_lens_camera_white)
        } else {
            binding.autoCaptureProgressBar.visibility = View.VISIBLE
            binding.captureButton.background = ContextCompat.getDrawable(context, R.drawable.ic_tortavik_lens_camera)
        }
    }

    /**
     * When the default type differs from documentType, the selected label stays as it was, so a
     * default that is not in the configured list is never recorded here.
     */
    private fun setDefaultDocumentType(documentType: DocumentType, documentTypeString: String) {
        val defaultDocumentTypeSelected = TortavikLensHelper.settings.defaultSelectedDocumentType
        if (defaultDocumentTypeSelected == documentType) {
            captureFragment.documentTypeSelectedString = documentTypeString
        }
    }

    /**
     * Switches the camera torch and then redraws the buttons from the state the camera manager
     * reports after the call.
     */
    private fun setTorch(torch: Boolean) {
        captureFragment.cameraManager.torchMode(torch)
        updateTorchButtons()
    }


    /**
     * Restores the saved zoom on resume and syncs the toggle. Any stored value above 1 checks the
     * toggle, so 1.5 would show as checked even though the toggle itself only writes 1 or 2.
     */
    private fun applyZoomLevel() {
        val zoom = preferences.zoomLevel
        captureFragment.cameraManager.zoomCamera(zoom)
        binding.zoomToggle.isChecked = zoom > 1f
    }

    /**
     * The stored page count is reset before the host activity finishes, so a later capture screen
     * starts without the old count.
     */
    private fun closeCameraScreen() {
        preferences.galleryCounter = 0

        AnalyticsHelper.log(AnalyticsEvent.CAMERA_CLOSE, captureFragment.context, AnalyticsParams.SOURCE, "closeButton")

        captureFragment.activity?.finish()
    }

    /**
     * Applies the animator's current Int value as the view's height. Reassigning layoutParams
     * makes the view request a new layout pass.
     */
    private fun updateViewHeight(valueAnimator: ValueAnimator, view: View, animation: ValueAnimator) {
        val value = valueAnimator.animatedValue as Int

        val layoutParams = view.layoutParams
        layoutParams.height = value
        view.layoutParams = layoutParams
    }

    /**
     * Animates the view's layout height from its current value by deltaHeight over duration
     * milliseconds, then sets it to startHeight when the animation ends, so startHeight acts as
     * the final height. A duration of 0 or less skips the animation. Example: current height 800,
     * delta 700 and duration 7000 ms animate from 800 to 1500, which then becomes startHeight.
     */
    private fun animateViewHeight(view: View, startHeight: Int, deltaHeight: Int, duration: Long) {
        if (duration > 0) {
            val valueAnimator = ValueAnimator.ofInt(
                view.layoutParams.height, view.layoutParams.height + deltaHeight
            )
            valueAnimator.duration = duration

            LogHelper.d("TRACK_CAMERA", "valueAnimator: ${view.layoutParams.height}, ${view.layoutParams.height + deltaHeight}")
            valueAnimator.addUpdateListener {
                updateViewHeight(valueAnimator, view, it)
            }
            valueAnimator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) = Unit

                override fun onAnimationEnd(animation: Animator) {
                    val layoutParams = view.layoutParams
                    layoutParams.height = startHeight
                    view.layoutParams = layoutParams
                }

                override fun onAnimationCancel(animation: Animator) = Unit

                override fun onAnimationRepeat(animation: Animator) = Unit
            })

            valueAnimator.start()
        }
    }

    /**
     * The carousel is shown only when the setting allows it. hideDocumentTypesLayout hides it in
     * every case, using INVISIBLE so its space stays reserved.
     */
    internal fun showDocumentTypesLayout() {
        // show document types
        if (TortavikLensHelper.settings.showDocumentTypes) {
            binding.documentTypesPicker.visibility = View.VISIBLE
        }
    }

    internal fun hideDocumentTypesLayout() {
        binding.documentTypesPicker.visibility = View.INVISIBLE
    }

    /**
     * These two swap the capture button's background: hideStitchButton sets the regular camera
     * icon and showStitchButton the stitching icon. Both do nothing without a context.
     */
    internal fun hideStitchButton() {
        captureFragment.context?.apply {
            binding.captureButton.background =
                ContextCompat.getDrawable(this, R.drawable.ic_tortavik_lens_camera)
        }
    }

    internal fun showStitchButton() {
        captureFragment.context?.apply {
            binding.captureButton.background =
                ContextCompat.getDrawable(this, R.drawable.ic_tortavik_lens_camera_stitching)
        }
    }

    /**
     * Empties the detection box on the fragment's image-processor listener and invalidates it so
     * the cleared box is redrawn. switchDocumentTypes calls this when long receipt is selected.
     */
    internal fun clearGreenBox() {
        captureFragment.imageProcessorListener.box.clear()
        captureFragment.imageProcessorListener.box.invalidate()
    }

    /**
     * With at least one page captured, closing asks for confirmation first. Confirming logs and
     * closes, and cancelling only logs and keeps the screen. With no pages it closes at once. With
     * pages but no context, nothing happens.
     */
    fun closeCaptureFragment() {
        if (preferences.galleryCounter >= 1) {
            captureFragment.context?.let { context ->
                val title = context.getString(R.string.tortavik_lens_dlg_title_cancel_capturing)
                val message = context.getString(R.string.tortavik_lens_dlg_message_cancel_capturing)
                DialogsHelper.askConfirm(
                    context = context,
                    title = title,
                    message = message,
                    confirmCallbackAction = {
                        AnalyticsHelper.log(AnalyticsEvent.CAMERA_BACK_CANCEL_SCAN_CONFIRM, context)

                        closeCameraScreen()
                    },
                    cancelCallbackAction = {
                        AnalyticsHelper.log(AnalyticsEvent.CAMERA_BACK_CANCEL_SCAN_IGNORE, context)
                    }
                )
            }
        } else {
            closeCameraScreen()
        }
    }

    /**
     * Turns the stored carousel index into a type through a label-to-type map, so the fragment's
     * label list must already be built. If two labels have the same text, the later map entry
     * wins. A label not in the map falls back to RECEIPT. An index outside the list throws, is
     * caught and also gives RECEIPT: with labels [Receipt, Bill] and a stored index of 5, the
     * result is RECEIPT.
     */
    fun checkSelectedDocumentType() {
        val mapSelectedDocumentType = LinkedHashMap<String, CaptureFragment.SelectedDocumentType>()
        mapSelectedDocumentType[getStringById(R.string.tortavik_lens_long_receipt_label)] =
            CaptureFragment.SelectedDocumentType.LONG_RECEIPT
        mapSelectedDocumentType[getStringById(R.string.tortavik_lens_receipt_label)] =
            CaptureFragment.SelectedDocumentType.RECEIPT
        mapSelectedDocumentType[getStringById(R.string.tortavik_lens_bill_label)] =
            CaptureFragment.SelectedDocumentType.BILL
        mapSelectedDocumentType[getStringById(R.string.tortavik_lens_other_label)] =
            CaptureFragment.SelectedDocumentType.OTHER
        mapSelectedDocumentType[getStringById(R.string.tortavik_lens_any_document_label)] =
            CaptureFragment.SelectedDocumentType.ANY_DOCUMENT
        mapSelectedDocumentType[getStringById(R.string.tortavik_lens_credit_card_label)] =
            CaptureFragment.SelectedDocumentType.CREDIT_CARD
        mapSelectedDocumentType[getStringById(R.string.tortavik_lens_business_card_label)] =
            CaptureFragment.SelectedDocumentType.BUSINESS_CARD
        mapSelectedDocumentType[getStringById(R.string.tortavik_lens_check_label)] =
            CaptureFragment.SelectedDocumentType.CHECK
        mapSelectedDocumentType[getStringById(R.string.tortavik_lens_code_label)] =
            CaptureFragment.SelectedDocumentType.CODE
        mapSelectedDocumentType[getStringById(R.string.tortavik_lens_w2_label)] =
            CaptureFragment.SelectedDocumentType.W2
        mapSelectedDocumentType[getStringById(R.string.tortavik_lens_w9_label)] =
            CaptureFragment.SelectedDocumentType.W9
        mapSelectedDocumentType[getStringById(R.string.tortavik_lens_bank_statements_label)] =
            CaptureFragment.SelectedDocumentType.BANK_STATEMENTS
        mapSelectedDocumentType[getStringById(R.string.tortavik_lens_barcode_label)] =
            CaptureFragment.SelectedDocumentType.BARCODES
        mapSelectedDocumentType[getStringById(R.string.tortavik_lens_insurance_card_label)] =
            CaptureFragment.SelectedDocumentType.INSURANCE_CARD
        mapSelectedDocumentType[getStringById(R.string.tortavik_lens_passport_label)] =
            CaptureFragment.SelectedDocumentType.PASSPORT
        mapSelectedDocumentType[getStringById(R.string.tortavik_lens_driver_license_label)] =
            CaptureFragment.SelectedDocumentType.DRIVER_LICENSE
        mapSelectedDocumentType[getStringById(R.string.tortavik_lens_nutrition_facts_label)] =
            CaptureFragment.SelectedDocumentType.NUTRITION_FACTS
        mapSelectedDocumentType[getStringById(R.string.tortavik_lens_shipping_label_label)] =
            CaptureFragment.SelectedDocumentType.SHIPPING_LABEL

        try {
            captureFragment.documentTypeSelected =
                mapSelectedDocumentType[captureFragment.documentTypesList[captureFragment.preferences.lastSelectedDocumentType]]
                    ?: CaptureFragment.SelectedDocumentType.RECEIPT
        } catch (e: Exception) {
            LogHelper.e("TRACK_CAMERA", "lastSelectedDocumentType invalid", e)
            captureFragment.documentTypeSelected = CaptureFragment.SelectedDocumentType.RECEIPT
        }
    }

    /**
     * Shows a newly stitched image scaled to the preview's width and grows the preview toward the
     * image's scaled height. deltaHeight is that scaled height, not a difference: a 1000x3000
     * image in a 500 px wide preview gives 500 / 1000 * 3000 = 1500 px, and the bitmap is scaled
     * to 500x1500.
     */
    internal fun heightAnimation(image: Bitmap) {
        val stitchingBinding = captureFragment.lyStitchingBinding

        // calculate new image dimensions
        val deltaHeight = (stitchingBinding.ivPreviewStitching.width.toFloat() / image.width) * image.height
        val newScaledImage = Bitmap.createScaledBitmap(image, stitchingBinding.ivPreviewStitching.width, deltaHeight.toInt(), false)
        // If the image is taller than the preview's current height, the image view itself is
        // animated. lastPreviewHeight is first raised to at least the current height, so the delta
        // is measured from what is on screen. With the preview at 800 and lastPreviewHeight 0,
        // delta is 1500 - 800 = 700 and the animation runs for 7000 ms.
        if (deltaHeight > stitchingBinding.ivPreviewStitching.height) {
            if (lastPreviewHeight < stitchingBinding.ivPreviewStitching.height) lastPreviewHeight = stitchingBinding.ivPreviewStitching.height.toFloat()
            // set image to new dimensions
            stitchingBinding.ivPreviewStitching.setImageBitmap(newScaledImage)
            // Writes the current measured height into the layout params so the animator starts
            // from a pixel height rather than a size constant such as WRAP_CONTENT.
            stitchingBinding.ivPreviewStitching.layoutParams.height = stitchingBinding.ivPreviewStitching.height

            val delta = deltaHeight - lastPreviewHeight
            LogHelper.d("TRACK_CAMERA", "Delta: $delta")
            animateViewHeight(stitchingBinding.ivPreviewStitching, deltaHeight.toInt(), delta.toInt(), delta.toInt() * 10L)

            lastPreviewHeight = deltaHeight
        } else if (lastPreviewHeight == 0f) {
            lastPreviewHeight = deltaHeight
            // set image to new dimensions
            stitchingBinding.ivPreviewStitching.setImageBitmap(newScaledImage)
            stitchingBinding.ivPreviewStitching.layoutParams.height = deltaHeight.toInt()

            stitchingBinding.ivPreviewStitching.layoutParams.height = deltaHeight.toInt()
        } else {
            // set image to new dimensions
            stitchingBinding.ivPreviewStitching.setImageBitmap(newScaledImage)
            // Later images that fit resize the image view directly, and the scroll container is
            // animated by the change in height instead. A smaller or equal image gives a delta of
            // 0 or less, so animateViewHeight does nothing.
            val layoutParams = stitchingBinding.ivPreviewStitching.layoutParams
            layoutParams.height = deltaHeight.toInt()
            stitchingBinding.ivPreviewStitching.layoutParams = layoutParams

            val delta = (deltaHeight - lastPreviewHeight).toInt()
            animateViewHeight(stitchingBinding.rlPreviewStitching, deltaHeight.toInt(), delta, delta * 10L)

            lastPreviewHeight = deltaHeight
        }

        // scroll result view to bottom
        stitchingBinding.rlPreviewStitching.smoothScrollTo(0, stitchingBinding.rlPreviewStitching.bottom)
    }

    /**
     * Called by the settings sheet after a change and also by switchDocumentTypes. It reruns the
     * full refresh and then updates the auto-capture icon, which depends on the hands-free flag
     * that a switch may have just set.
     */
    override fun onSettingsUpdate() {
        refreshSettings()
        updateAutoCaptureIcon()
    }

    /**
     * Handles a carousel pick. If an info button is configured and the pick is the position
     * already stored, only the OTHER overrides are reapplied. If pages are already captured and a
     * different valid type is picked while the stitch setting is off and the stitch-other setting
     * is on, a confirmation dialog is shown, because confirming discards the session. In every
     * other case the position is stored and applied directly.
     */
    private fun onDocumentTypeSelected(position: Int) {
        if (TortavikLensHelper.settings.showInfoButton != null && position == preferences.lastSelectedDocumentType) {
            updateOtherOptions(position)
            return
        }

        if (preferences.galleryCounter >= 1 && captureFragment.isAdded && position >= 0 &&
            position < captureFragment.documentTypesList.size &&
            position != currentDocumentIndex && !TortavikLensHelper.settings.stitchIsOn && TortavikLensHelper.settings.stitchOtherIsOn) {
            if (!isDialogShowing) {
                isDialogShowing = true
                captureFragment.context?.let { context ->
                    val title = context.getString(R.string.tortavik_lens_dlg_title_cancel_capturing)
                    val message = context.getString(R.string.tortavik_lens_dlg_message_cancel_capturing)
                    DialogsHelper.askConfirm(
                        context = context,
                        title = title,
                        message = message,
                        confirmCallbackAction = {
                            confirmDocumentSwitch(position)
                        },
                        cancelCallbackAction = {
                            onScanCancelIgnored()
                        }
                    )
                }
            }
        } else {
            // The position is stored before switching, so a cancelled dialog later scrolls back to
            // it and checkSelectedDocumentType resolves it.
            preferences.lastSelectedDocumentType = position
            switchDocumentTypes(position)
        }
    }

    /**
     * Applies a new carousel position. It does nothing unless the fragment is attached and the
     * position is in range and different from the last one applied. The label at the position is
     * compared against each localized label in turn. A label that matches none still records the
     * index and runs the refresh and analytics, but leaves the selected type unchanged.
     */
    internal fun switchDocumentTypes(position: Int) {
        if (captureFragment.isAdded && position >= 0 && position < captureFragment.documentTypesList.size && position != currentDocumentIndex) {
            currentDocumentIndex = position
            // Hands-free capture is first reset to the general auto-capture setting. The OTHER and
            // credit-card branches then override it, and the final onSettingsUpdate shows the icon
            // for the resulting value.
            captureFragment.preferences.handsFreeDocumentCapture = TortavikLensHelper.settings.autoCaptureIsOn
            val value = captureFragment.documentTypesList[position]
            // Long receipt is the only type that shows the stitching layout, uses up a guide count
            // and clears the detection box. Every other branch hides stitching and the guide.
            if (value == captureFragment.getString(R.string.tortavik_lens_long_receipt_label)) {
                captureFragment.documentTypeSelected =
                    CaptureFragment.SelectedDocumentType.LONG_RECEIPT
                captureFragment.captureFragmentUIManager.showStitchingLayout()
                captureFragment.captureFragmentUIManager.showGuideIfNeeded()
                captureFragment.captureFragmentUIManager.clearGreenBox()
            } else if (value == captureFragment.getString(R.string.tortavik_lens_receipt_label)) {
                captureFragment.documentTypeSelected = CaptureFragment.SelectedDocumentType.RECEIPT
                onSettingsUpdate()
                captureFragment.captureFragmentUIManager.hideStitchingAndGuide()
            } else if (value == captureFragment.getString(R.string.tortavik_lens_bill_label)) {
                captureFragment.documentTypeSelected = CaptureFragment.SelectedDocumentType.BILL
                captureFragment.captureFragmentUIManager.hideStitchingAndGuide()
            } else if (value == captureFragment.getString(R.string.tortavik_lens_other_label)) {
                captureFragment.documentTypeSelected = CaptureFragment.SelectedDocumentType.OTHER
                captureFragment.preferences.handsFreeDocumentCapture = TortavikLensHelper.settings.autoCaptureOtherIsOn
                onSettingsUpdate()
                captureFragment.captureFragmentUIManager.hideStitchingAndGuide()
            } else if (value == captureFragment.getString(R.string.tortavik_lens_any_document_label)) {
                captureFragment.documentTypeSelected =
                    CaptureFragment.SelectedDocumentType.ANY_DOCUMENT
                captureFragment.captureFragmentUIManager.hideStitchingAndGuide()
            } else if (value == captureFragment.getString(R.string.tortavik_lens_credit_card_label)) {
                captureFragment.preferences.handsFreeDocumentCapture = true
                onSettingsUpdate()
                captureFragment.documentTypeSelected =
                    CaptureFragment.SelectedDocumentType.CREDIT_CARD
                captureFragment.captureFragmentUIManager.hideStitchingAndGuide()
            } else if (value == captureFragment.getString(R.string.tortavik_lens_business_card_label)) {
                captureFragment.documentTypeSelected =
                    CaptureFragment.SelectedDocumentType.BUSINESS_CARD
                captureFragment.captureFragmentUIManager.hideStitchingAndGuide()
            } else if (value == captureFragment.getString(R.string.tortavik_lens_check_label)) {
                captureFragment.documentTypeSelected = CaptureFragment.SelectedDocumentType.CHECK
                captureFragment.captureFragmentUIManager.hideStitchingAndGuide()
            } else if (value == captureFragment.getString(R.string.tortavik_lens_code_label)) {
                // Code also rebuilds the focus-view overlay after hiding stitching.
                captureFragment.documentTypeSelected = CaptureFragment.SelectedDocumentType.CODE
                captureFragment.captureFragmentUIManager.hideStitchingAndGuide()
                captureFragment.captureFragmentUIManager.setupFocusView()
            } else if (value == captureFragment.getString(R.string.tortavik_lens_w2_label)) {
                captureFragment.documentTypeSelected = CaptureFragment.SelectedDocumentType.W2
                captureFragment.captureFragmentUIManager.hideStitchingAndGuide()
            } else if (value == captureFragment.getString(R.string.tortavik_lens_w9_label)) {
                captureFragment.documentTypeSelected = CaptureFragment.SelectedDocumentType.W9
                captureFragment.captureFragmentUIManager.hideStitchingAndGuide()
            } else if (value == captureFragment.getString(R.string.tortavik_lens_bank_statements_label)) {
                captureFragment.documentTypeSelected =
                    CaptureFragment.SelectedDocumentType.BANK_STATEMENTS
                captureFragment.captureFragmentUIManager.hideStitchingAndGuide()
            } else if (value == captureFragment.getString(R.string.tortavik_lens_barcode_label)) {
                captureFragment.documentTypeSelected = CaptureFragment.SelectedDocumentType.BARCODES
                captureFragment.captureFragmentUIManager.hideStitchingAndGuide()
            } else if (value == captureFragment.getString(R.string.tortavik_lens_insurance_card_label)) {
                captureFragment.documentTypeSelected =
                    CaptureFragment.SelectedDocumentType.INSURANCE_CARD
                captureFragment.captureFragmentUIManager.hideStitchingAndGuide()
            } else if (value == captureFragment.getString(R.string.tortavik_lens_passport_label)) {
                captureFragment.documentTypeSelected =
                    CaptureFragment.SelectedDocumentType.PASSPORT
                captureFragment.captureFragmentUIManager.hideStitchingAndGuide()
            } else if (value == captureFragment.getString(R.string.tortavik_lens_driver_license_label)) {
                captureFragment.documentTypeSelected =
                    CaptureFragment.SelectedDocumentType.DRIVER_LICENSE
                captureFragment.captureFragmentUIManager.hideStitchingAndGuide()
            } else if (value == captureFragment.getString(R.string.tortavik_lens_nutrition_facts_label)) {
                captureFragment.documentTypeSelected =
                    CaptureFragment.SelectedDocumentType.NUTRITION_FACTS
                captureFragment.captureFragmentUIManager.hideStitchingAndGuide()
            } else if (value == captureFragment.getString(R.string.tortavik_lens_shipping_label_label)) {
                captureFragment.documentTypeSelected =
                    CaptureFragment.SelectedDocumentType.SHIPPING_LABEL
                captureFragment.captureFragmentUIManager.hideStitchingAndGuide()
            }

            onSettingsUpdate()
            AnalyticsHelper.log(
                AnalyticsEvent.CAMERA_DOCUMENT_TYPE_SELECTED,
                captureFragment.context,
                AnalyticsParams.DOCUMENT_TYPE,
                captureFragment.documentTypeSelected.name
            )
        }

    }

    /**
     * Does nothing unless long receipt is among the configured types. On the first load it also
     * does nothing without a context.
     */
    private fun startLongReceiptAnimation() {
        val documentTypes = TortavikLensHelper.settings.documentTypes
        if (!documentTypes.isNullOrEmpty() && documentTypes.contains(DocumentType.LONG_RECEIPT)) {
            if (frameAnimation != null) {
                if (!frameAnimation!!.isRunning) frameAnimation!!.start()
            } else {
                // The frame animation drawable is loaded on a background thread. It is kept,
                // attached and started only on the main thread through the handler. Later calls
                // reuse the loaded instance and only restart it when it is stopped.
                captureFragment.context?.let {
                    val executor = Executors.newSingleThreadExecutor()
                    val handler = Handler(Looper.getMainLooper())

                    executor.execute {
                        try {
                            val da = ContextCompat.getDrawable(
                                it, R.drawable.frame_long_receipt_animation
                            ) as AnimationDrawable
                            handler.post {
                                frameAnimation = da
                                binding.longReceiptAnimation.background = frameAnimation
                                frameAnimation?.start()
                            }
                        } catch (e: Exception) {
                            LogHelper.e("TRACK_CAMERA", "Can't load long receipt animation", e)
                        }
                    }
                    // shutdown lets the task already submitted finish and then ends the single
                    // worker thread; it does not wait for the task.
                    executor.shutdown()
                }
            }
        }
    }

    /**
     * Runs on each resume. It hides the processing overlay, restores zoom, refreshes the page
     * counter and back preview, may show the hint, turns the torch off, and sets the auto-capture
     * bar and capture icon from the hands-free flag.
     */
    fun onResume() {
        binding.processingLayout.visibility = View.GONE

        applyZoomLevel()

        refreshGalleryState()

        showToastIfNeeded()

        setTorch(false)

        updateTorchButtons()

        captureFragment.context?.let { context ->
            if (!preferences.handsFreeDocumentCapture) {
                binding.autoCaptureProgressBar.visibility = View.GONE
                binding.captureButton.background = ContextCompat.getDrawable(context, R.drawable.ic_tortavik_lens_camera_white)
            } else {
                binding.autoCaptureProgressBar.visibility = View.VISIBLE
                binding.captureButton.background = ContextCompat.getDrawable(context, R.drawable.ic_tortavik_lens_camera)
            }
        }
    }

    /**
     * Progress is multiplied by 100 and truncated to the bar's integer range, so 0.42 becomes 42.
     * The update is posted to the UI thread because views must be changed there, and it is dropped
     * if the fragment is not ready or has no activity.
     */
    internal fun updateAutoCaptureProgress(progress: Float) {
        LogHelper.d("TRACK_CAMERA", "progress auto-capture: $progress")

        captureFragment.activity?.runOnUiThread {
            if (captureFragment.isFragmentReady()) {
                binding.autoCaptureProgressBar.progress = (progress * 100).toInt()
            }
        }
    }

    /**
     * Shows the hint bar while its counter is 0, 1 or 2, incrementing it each time, and hides it
     * from 3 on. A screen limited to the check type uses its own counter and the landscape text;
     * other setups use the general counter and the layout's text. If the first label is the code
     * type the hint is then hidden, after the counter has already been incremented.
     */
    private fun showToastIfNeeded() {
        captureFragment.context?.let {
            if (captureFragment.documentTypesList.size == 1 && captureFragment.documentTypesList[0] == captureFragment.getString(R.string.tortavik_lens_check_label)) {
                val toastCounter = preferences.cameraLandscapeToastCount
                if (toastCounter > 2) {
                    binding.hintLayout.visibility = View.GONE
                } else {
                    binding.hintText.text =
                        captureFragment.getText(R.string.tortavik_lens_camera_snackbar_landscape)
                    binding.hintLayout.visibility = View.VISIBLE
                    preferences.cameraLandscapeToastCount = toastCounter + 1
                }
            } else {
                val toastCounter = preferences.cameraToastCount
                if (toastCounter > 2) {
                    binding.hintLayout.visibility = View.GONE
                } else {
                    binding.hintLayout.visibility = View.VISIBLE
                    preferences.cameraToastCount = toastCounter + 1
                }
            }

            if (captureFragment.documentTypesList.isNotEmpty() && captureFragment.documentTypesList[0] == captureFragment.getString(R.string.tortavik_lens_code_label)) {
                binding.hintLayout.visibility = View.GONE
            }
        }
    }

    /**
     * A file picked in the settings sheet's explorer goes straight to the fragment for processing.
     */
    override fun onFileSelectedFromExplorer(uri: Uri) {
        captureFragment.processFileSelected(uri)
    }

    /**
     * The sheet receives the fragment as its settings contract and this manager as its listener,
     * which is how onSettingsUpdate and onFileSelectedFromExplorer get called. Without an activity
     * nothing is shown.
     */
    private fun onMenuClicked(view: View) {
        AnalyticsHelper.log(AnalyticsEvent.CAMERA_MENU_OPEN, captureFragment.activity)

        val modalBottomSheet = SettingsBottomSheet().apply {
            setSettingsContract(captureFragment)
            setOnSettingsListener(this@CaptureFragmentUIManager)
        }
        captureFragment.activity?.supportFragmentManager?.let {
            modalBottomSheet.show(it, "BottomSheetFragment")
        }
    }

    private fun onCloseClicked(view: View) {
        closeCaptureFragment()
    }

    /**
     * Both timing fields on the fragment get the same tap time before capture starts.
     */
    private fun onCaptureClicked(view: View) {
        captureFragment.startTimeForOverallProcess = System.currentTimeMillis()
        captureFragment.startTimeForProcess = System.currentTimeMillis()

        AnalyticsHelper.log(AnalyticsEvent.CAMERA_CAPTURE, captureFragment.context, AnalyticsParams.SOURCE, "capture_button")

        captureOrStitch()
    }

    /**
     * Long receipt goes through stitching; every other type goes through single-document capture.
     */
    private fun captureOrStitch() {
        when (captureFragment.documentTypeSelected) {
            CaptureFragment.SelectedDocumentType.LONG_RECEIPT -> captureFragment.checkStitching()
            else -> captureFragment.captureDocument()
        }
    }

    private fun onHideHintClicked(view: View) {
        binding.hintLayout.visibility = View.GONE
    }

    /**
     * Opens a fixed web address with ACTION_VIEW and leaves it to whichever app handles links.
     */
    private fun onPoweredByClicked(view: View) {
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse("https://www.scanner-vendor.example/lens/mobile-document-scanner/?utm_source=lens&utm_id=poweredby&ref=poweredby")
        captureFragment.startActivity(i)
    }

    /**
     * Cancelling the switch scrolls the carousel back to the stored position, which was not
     * changed, and clears the dialog flag so a later pick can ask again.
     */
    private fun onScanCancelIgnored() {
        AnalyticsHelper.log(AnalyticsEvent.CAMERA_BACK_CANCEL_SCAN_IGNORE, captureFragment.context)

        binding.documentTypesPicker.smoothScrollToPosition(preferences.lastSelectedDocumentType)
        isDialogShowing = false
    }

    /**
     * Loads the first file of the first session document into the round back-preview image, but
     * only if that name resolves to an existing regular file. A null session, an empty document
     * list or an empty file list shows nothing.
     */
    private fun loadLastSessionThumbnail() {

        // load image
        SessionHelper.sessionDocuments?.firstOrNull()?.files?.firstOrNull()?.let { imageName ->
            val imageFile = FilesHelper.getFileByName(captureFragment.requireContext(), imageName)
            if (imageFile.isFile) {
                ImageViewHelper.loadImage(
                    binding.imageCircleBackPreview.context, binding.imageCircleBackPreview, imageFile
                )
            }
        }
    }

    /**
     * On a confirmed switch the session is discarded, the counter views refresh from the zeroed
     * count, and the new type is applied through switchDocumentTypes. The position is stored after
     * the switch.
     */
    private fun confirmDocumentSwitch(position: Int) {
        AnalyticsHelper.log(AnalyticsEvent.CAMERA_BACK_CANCEL_SCAN_CONFIRM, captureFragment.context)

        resetSession()
        refreshGalleryState()
        switchDocumentTypes(position)
        preferences.lastSelectedDocumentType = position
        isDialogShowing = false
    }

    /**
     * Each bind method sets a click listener through the instrumentation wrapper, and they all run
     * again on every settings refresh.
     */
    private fun bindRemoveHint() {
        InstrumentationCallbacks.setOnClickListenerCalled(binding.hintCloseButton) {
            onHideHintClicked(it)
        }
    }

    private fun bindCaptureButton() {
        InstrumentationCallbacks.setOnClickListenerCalled(binding.captureButton) {
            onCaptureClicked(it)
        }
    }

    private fun bindMoreMenuListener() {
        InstrumentationCallbacks.setOnClickListenerCalled(binding.moreMenuButton) {
            onMenuClicked(it)
        }
    }

    private fun bindCloseButton() {
        InstrumentationCallbacks.setOnClickListenerCalled(binding.closeButton) {
            onCloseClicked(it)
        }
    }

    /**
     * Applies the configured font from the root of the capture layout down through its view tree.
     */
    private fun applyCustomFont() {
        FontHelper.applyCustomFont(binding.root, null)
    }

    /**
     * Resolves the string through the fragment, which throws if it is not attached.
     * setupDocumentTypes checks isAdded before calling this.
     */
    private fun getStringById(id: Int): String {
        return captureFragment.getString(id)
    }

    /**
     * The detection indicator follows the stored detect flag, with INVISIBLE keeping its space.
     * Without a context nothing changes.
     */
    private fun updateDetectIndicator() {
        captureFragment.context?.let {
            val detect = preferences.detect
            binding.detectIndicator.visibility = if (detect) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }
        }
    }
}
