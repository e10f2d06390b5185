/*
 * Lets the user pick images from the gallery, decodes them into bitmaps and hands them to an
 * ImageProcessor running on a dedicated HandlerThread. Control starts in onAttach, which opens the
 * picker. The picked URIs return to importGalleryUris, which checks the count, decodes them and
 * calls sendToProcessor. The processor and its thread are created in onResume, so nothing can be
 * sent before the first resume. Results come back through ProcessorListener, which adds each
 * output path to the session and opens ConfirmCropFragment.
 */
package com.tortavik.lens.camera.views

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.HandlerThread
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.fragment.app.FragmentActivity
import com.tortavik.lens.R
import com.tortavik.lens.customviews.contentFragment.ContentFragment
import com.tortavik.lens.customviews.helpers.AnimationsHelper
import com.tortavik.lens.extrahelpers.GalleryHelper
import com.tortavik.lens.helpers.AnalyticsEvent
import com.tortavik.lens.helpers.AnalyticsHelper
import com.tortavik.lens.helpers.AnalyticsParams
import com.tortavik.lens.helpers.BoxCanvasView
import com.tortavik.lens.helpers.DialogsHelper
import com.tortavik.lens.helpers.ExportLogsHelper
import com.tortavik.lens.helpers.HeaderHelper
import com.tortavik.lens.helpers.ImageProcessorListener
import com.tortavik.lens.helpers.LogHelper
import com.tortavik.lens.helpers.PartnerHelper
import com.tortavik.lens.helpers.SessionHelper
import com.tortavik.lens.helpers.TortavikLensHelper
import com.tortavik.lens.opencv.ImageProcessor
import com.tortavik.lens.opencv.ImageProcessorParams

/**
 * The launcher is set in onAttach; the thread and processor stay null until onResume.
 */
internal class GalleryFragment: ContentFragment() {
    private var processor: ImageProcessor? = null
    private var workerThread: HandlerThread? = null
    private var imagePickerLauncher: ActivityResultLauncher<PickVisualMediaRequest>? = null

    companion object {

        /**
         * Passes a PreferencesInitializedCallback to
         * TortavikLensHelper.runIfPreferencesAreInitialized, then returns a fresh fragment.
         */
        fun startNewSession(): GalleryFragment {
            TortavikLensHelper.runIfPreferencesAreInitialized(
                callback = PreferencesInitializedCallback()
            )
            return GalleryFragment()
        }

        /**
         * Takes the fragment as a parameter because companion code has no instance; hides progress
         * first so it is not left on screen.
         */
        private fun dismissAndGoBack(self: GalleryFragment) {
            self.hideProgress()
            self.activity?.onBackPressed()
        }
    }

    /**
     * Returns early when detached, since requireContext and getString below would throw.
     */
    private fun importGalleryUris(uris: List<Uri>?) {
        if (!isAdded || context == null) return

        if (uris.isNullOrEmpty()) {
            // Nothing picked, go back
            activity?.onBackPressed()

        } else if(uris.size > (TortavikLensHelper.getSettings().packageMaxScans ?: Int.MAX_VALUE)){
            // A null packageMaxScans means no limit; with a limit of 5, picking 6 images shows
            // this alert and goes back through its callback.
            DialogsHelper.showAlert(
                requireContext(),
                getString(R.string.tortavik_lens_package_max_title),
                getString(R.string.tortavik_lens_package_max_message, TortavikLensHelper.getSettings().packageMaxScans.toString()),
                { dismissAndGoBack(this) }
            )
            return
        } else {
            AnalyticsHelper.log(
                event = AnalyticsEvent.GALLERY_IMPORT_IMAGE,
                context = context
            )
            // Shown before the decode loop, so it covers decoding and processing; the listener
            // hides it on finish or error.
            showProgress()
            val bitmaps = mutableListOf<Bitmap>()
            // URIs that GalleryHelper cannot decode are skipped, so 4 picked with 1 unreadable
            // sends 3 bitmaps.
            for (uri in uris){
                val bitmap = GalleryHelper.getBitmap(requireContext(), uri)
                if (bitmap != null){
                    bitmaps.add(bitmap)
                }
            }
            // When every URI failed, leaves instead of sending an empty list.
            if (bitmaps.isEmpty()) return dismissAndGoBack(this)
            sendToProcessor(3, bitmaps)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        imagePickerLauncher = GalleryHelper.createImagePickerLauncher(this) { importGalleryUris(it) }
        GalleryHelper.requestGallery(this, imagePickerLauncher)
        logScreenShow()
    }

    override fun onResume() {
        super.onResume()
        ensureSession()
        validatePartner()
        // One worker thread is created, reused on later resumes and quit in onDestroy.
        if(workerThread == null){
            workerThread = HandlerThread("Worker Thread")
            workerThread!!.start()
        }
        // Built once, with the worker thread's looper, so its messages are handled on that thread
        // rather than the main thread.
        if (workerThread != null && context != null) {
            if(processor == null) {
                processor = ImageProcessor(
                    workerThread!!.looper,
                    ProcessorListener(requireContext(), this)
                )
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // quitSafely lets already queued messages run before the looper stops; later sends are
        // dropped.
        workerThread?.quitSafely()
    }

    private fun ensureSession(){
        if(!SessionHelper.hasSession()) {
            SessionHelper.startNewSession()
        }
    }

    private fun logScreenShow(){
        AnalyticsHelper.log(
            AnalyticsEvent.SCREEN_SHOW,
            context,
            AnalyticsParams.TYPE,
            "gallery"
        )
    }

    /**
     * Does nothing while the processor is null; the bitmaps travel as the message object, with no
     * file path or view.
     */
    private fun sendToProcessor(what: Int, bitmaps: List<Bitmap>?) {
        val message = processor?.obtainMessage()
        message?.what = what
        message?.obj = ImageProcessorParams(
            filePath = null,
            imageView = null,
            images = bitmaps
        )
        if (message != null) {
            processor?.sendMessage(message)
        }
    }

    /**
     * Runs only when both an activity and an application are available, passing HeaderHelper's
     * partner flag to the client-id check.
     */
    private fun validatePartner() {
        activity?.let {
            application?.let { app ->
                PartnerHelper.validateClientId(
                    activity = it,
                    context = app.applicationContext,
                    isPartner = HeaderHelper.isPartner(),
                    callback = PartnerValidationCallback()
                )
            }
        }
    }

    /**
     * getActivity goes through requireActivity, so it throws if a callback arrives after the
     * fragment is detached.
     */
    class ProcessorListener(private val context: Context, private val fragment: GalleryFragment) : ImageProcessorListener {
        override fun getContext(): Context {
            return context
        }

        override fun getActivity(): FragmentActivity {
            return fragment.requireActivity()
        }

        override fun getBox(): BoxCanvasView {
            return BoxCanvasView(context)
        }

        override fun onRefreshBoxView() {
            getBox().invalidate()
        }

        override fun onImageProcessingError() {
            fragment.hideProgress()
            LogHelper.d("TRACK_CAMERA", "onPhotoProcessingError")
        }

        /**
         * Wraps the single path in a one-element list so both overloads share the session and
         * navigation steps.
         */
        override fun onImageProcessingFinish(filePath: String, isBlurred: Pair<Boolean, Float>, hasGlare: Boolean, isRotation: Boolean, hasFilter: Boolean) {
            onImageProcessingFinish(listOf(filePath), isBlurred, hasGlare,isRotation, hasFilter)
        }

        override fun onImageProcessingFinish(filePaths: List<String>, isBlurred: Pair<Boolean, Float>, hasGlare: Boolean, isRotation: Boolean, hasFilter: Boolean) {
            ExportLogsHelper.appendLog("onPhotoProcessingFinish GalleryFragment", context)
            LogHelper.d("TRACK_CAMERA", "onPhotoProcessingFinish")
            fragment.hideProgress()
            // Paths are added in the order the processor returned them, before ConfirmCropFragment
            // is started.
            for (filePath in filePaths) {
                SessionHelper.addToSession(filePath)
            }
            // Passes position -1 and splits the blur pair into its flag and score.
            fragment.startFragment(
                ConfirmCropFragment.createConfirmCropFragment(
                    position= -1,
                    isBlurred= isBlurred.first,
                    blurredValue= isBlurred.second,
                    isRotation = isRotation,
                    hasFilter = hasFilter,
                    hasGlare = hasGlare,
                ),
                AnimationsHelper.APPEAR_FROM_RIGHT
            )
        }


        override fun setImageProcessorBusy(value: Boolean) {
        }
    }
}
