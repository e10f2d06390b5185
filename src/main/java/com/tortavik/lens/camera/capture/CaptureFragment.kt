/*
 * Runs the camera screen: preview frames and pictures go as numbered messages to an ImageProcessor
 * on its own HandlerThread, with the codes chosen by the selected document type, and the
 * processor's reports come back through the inner listener. The processorBusy flag keeps at most
 * one preview frame in flight. The processing overlay, shown for pictures, picks and the end of a
 * stitch, also holds frames back until a report hides it. Processed page paths join
 * SessionHelper's session. The session is then either submitted through the host activity or shown
 * on the confirm screen, and this fragment returns from that screen's back stack entry.
 */
package com.tortavik.lens.camera.capture

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.tortavik.lens.R
import com.tortavik.lens.camera.listener.DocumentProcessingListener
import com.tortavik.lens.camera.views.ConfirmCropFragment
import com.tortavik.lens.databinding.FragmentCaptureBinding
import com.tortavik.lens.databinding.LayoutStitchingBinding
import com.tortavik.lens.helpers.BoxCanvasView
import com.tortavik.lens.helpers.DocumentType
import com.tortavik.lens.helpers.ExportLogsHelper
import com.tortavik.lens.helpers.Frame
import com.tortavik.lens.helpers.ImageProcessorListener
import com.tortavik.lens.helpers.LogHelper
import com.tortavik.lens.helpers.SessionHelper
import com.tortavik.lens.helpers.TortavikLensHelper
import com.tortavik.lens.helpers.TortavikLensSettings
import com.tortavik.lens.helpers.preferences.Preferences
import com.tortavik.lens.opencv.ImageProcessor
import com.tortavik.lens.opencv.ImageProcessorParams
import com.tortavik.lens.settings.settings.SettingsContract
import org.json.JSONObject

/**
 * The camera screen. It owns the camera and the ImageProcessor: preview frames go to the processor
 * for the selected document type (detection, auto capture, stitching), pictures are taken on a
 * press or when auto capture fires, and processed pages join the session. Its controls are
 * CaptureFragmentUIManager's.
 */
internal class CaptureFragment : Fragment(), SettingsContract {

    /**
     * Names must match DocumentType's entries one for one, because documentType() converts by name
     * with valueOf, which throws for a name that DocumentType lacks.
     */
    enum class SelectedDocumentType {
        LONG_RECEIPT, RECEIPT, BILL, OTHER, ANY_DOCUMENT, CREDIT_CARD, BUSINESS_CARD, CHECK, CODE, W2, W9,
        BANK_STATEMENTS, BARCODES, INSURANCE_CARD, PASSPORT, DRIVER_LICENSE, NUTRITION_FACTS, SHIPPING_LABEL
    }

    lateinit var binding: FragmentCaptureBinding
    lateinit var lyStitchingBinding: LayoutStitchingBinding
    lateinit var preferences: Preferences
    internal lateinit var captureFragmentUIManager: CaptureFragmentUIManager
    /**
     * Started in onResume with onPreviewFrame as its frame callback and stopped in onPause;
     * captureDocument also takes its picture from it.
     */
    val cameraManager = CaptureCameraManager()
    val imageProcessorListener: ImageProcessorListener = ProcessorListener()
    /**
     * Labels of the type carousel, by position; onViewCreated looks documentTypeSelectedString up
     * here and uses it only when it is found.
     */
    val documentTypesList = ArrayList<String>()
    var documentTypeSelectedString: String? = null
    var startTimeForOverallProcess = 0L
    /**
     * Read and written by the processor through the listener's getter and setter; nothing else in
     * this class sets it.
     */
    var startTimeForProcess = 0L
    var pickMediaResultLauncher: ActivityResultLauncher<PickVisualMediaRequest>? = null

    /** A new type drops the previous type's overlays: the detection box and the CODE scan window. */
    override var documentTypeSelected = SelectedDocumentType.RECEIPT
        set(value) {
            // Clears only on a real change, and only once the view is inflated, since the setter
            // can run before onCreateView; switching to CODE keeps the green box's children.
            if (value != field && ::binding.isInitialized) {
                binding.boxCanvas.clear()
                if (value != SelectedDocumentType.CODE) lytLinearGreenBox.removeAllViews()
            }
            field = value
        }

    val lytLinearGreenBox: ViewGroup
        get() = binding.lytLinearGreenBox

    private var workerThread: HandlerThread? = null
    private var processor: ImageProcessor? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var processorBusy = false
    /**
     * True between the two checkStitching calls; while true, LONG_RECEIPT preview frames are
     * stitched and hideProcessing keeps the type carousel hidden.
     */
    private var stitching = false
    /**
     * Frames sent in the current stitch: the first goes with code 7 and every later one with 8,
     * and starting a stitch resets it to 0.
     */
    private var stitchFramesSent = 0

    companion object {
        /** A capture screen for a new, empty session. */
        fun startNewSession(): CaptureFragment {
            SessionHelper.startNewSession()
            return CaptureFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered in onCreate, as launchers must be registered before the fragment starts; a
        // picked URI goes out with message code 3, and a cancelled pick (null) only re-enables the
        // buttons.
        pickMediaResultLauncher = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            // UIM disables both gallery buttons while the picker is open.
            if (isFragmentReady()) {
                binding.galleryIcon.isEnabled = true
                binding.galleryPreview.isEnabled = true
            }
            uri?.let { processPicked(it, 3) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentCaptureBinding.inflate(inflater, container, false)
        lyStitchingBinding = LayoutStitchingBinding.bind(binding.root.findViewById(R.id.stitching_container))
        preferences = Preferences(requireContext())
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The fragment instance outlives its view while it sits on the back stack under the
        // confirm screen; this check keeps one worker thread and processor across view recreations
        // until onDestroy ends them.
        if (processor == null) {
            workerThread = HandlerThread("ImageProcessor").apply { start() }
            processor = ImageProcessor(workerThread!!.looper, imageProcessorListener)
        }
        captureFragmentUIManager = CaptureFragmentUIManager(this, Preferences(requireContext()))
        captureFragmentUIManager.onViewCreated()
        // The configured default type, when listed, is where the carousel starts.
        documentTypeSelectedString?.let { documentTypesList.indexOf(it) }?.takeIf { it >= 0 }?.let {
            // For example, a default string at index 4 of documentTypesList stores 4; a string
            // that is not listed, or no string at all, leaves the stored position as it was.
            preferences.lastSelectedDocumentType = it
        }
        captureFragmentUIManager.checkSelectedDocumentType()
        // The stored position can lie outside the current list, so the scroll is guarded, while
        // switchDocumentTypes gets the value unchecked.
        val position = preferences.lastSelectedDocumentType
        captureFragmentUIManager.switchDocumentTypes(position)
        if (position in documentTypesList.indices) binding.documentTypesPicker.scrollToPosition(position)
    }

    override fun onResume() {
        super.onResume()
        captureFragmentUIManager.onResume()
        // From here on each camera frame calls onPreviewFrame; onPause stops the camera before the
        // fragment itself pauses.
        cameraManager.start(binding.cameraPreview, ::onPreviewFrame)
    }

    override fun onPause() {
        cameraManager.stop()
        super.onPause()
    }

    override fun onDestroy() {
        // Closes the processor before ending its thread; quitSafely lets messages already due be
        // handled and then stops the looper.
        processor?.closeAll()
        workerThread?.quitSafely()
        super.onDestroy()
    }

    /**
     * All three must hold before views are touched: isAdded is true before the view exists, and
     * binding stays set after the view is destroyed.
     */
    fun isFragmentReady(): Boolean = isAdded && view != null && ::binding.isInitialized

    /** Takes a picture and has it processed for the selected type. */
    fun captureDocument() {
        if (!isFragmentReady()) return
        // A null picture ends the call with no overlay and no message.
        val picture = cameraManager.takePicture() ?: return
        // The overlay also blocks preview frames until a processor report hides it.
        showProcessing()
        // Uses the second code of the pair, for example 12 for CHECK, or for ANY_DOCUMENT 5 in
        // Card mode and 2 otherwise.
        send(codesFor(documentTypeSelected).second, ImageProcessorParams(frame = picture,
            isAutoCapture = preferences.handsFreeDocumentCapture, documentType = documentType()))
    }

    /** Starts a long-receipt stitch, or finishes the one running; the next preview frames are stitched. */
    fun checkStitching() {
        if (!isFragmentReady()) return
        // A toggle: the first call sends code 9 and swaps the type carousel for the stitch button;
        // the second sends 10 and shows the overlay until the processor reports.
        if (!stitching) {
            stitching = true
            stitchFramesSent = 0
            send(9, ImageProcessorParams(documentType = DocumentType.LONG_RECEIPT))
            captureFragmentUIManager.showStitchButton()
            captureFragmentUIManager.hideDocumentTypesLayout()
        } else {
            stitching = false
            showProcessing()
            send(10, ImageProcessorParams(documentType = DocumentType.LONG_RECEIPT))
            captureFragmentUIManager.hideStitchButton()
            captureFragmentUIManager.clearGreenBox()
        }
    }

    /**
     * After a page is added, or when the user is done (the back-preview thumbnail): the session is
     * submitted at once when autoSubmitDocumentOnCapture is set; otherwise the pages are reviewed.
     */
    fun checkAutoSubmitDocumentOnCapture(isBlurred: Pair<Boolean, Float>, hasGlare: Boolean, isRotation: Boolean, hasFilter: Boolean) {
        LogHelper.d("TRACK_CAMERA", "checkAutoSubmitDocumentOnCapture blurred=$isBlurred glare=$hasGlare rotation=$isRotation filter=$hasFilter")
        // When the setting is on but the host activity is not a DocumentProcessingListener,
        // nothing happens and the pages stay in the session.
        if (TortavikLensHelper.settings.autoSubmitDocumentOnCapture) {
            (activity as? DocumentProcessingListener)?.onSaveDocument()
        } else {
            // The pages are reviewed; back there (or "try again") returns to this camera.
            if (isFragmentReady()) {
                // replace with addToBackStack keeps this fragment instance on the back stack, so
                // popping it recreates only the view, not the processor.
                parentFragmentManager.beginTransaction()
                    .replace(R.id.tortavik_lens_lyt_content, ConfirmCropFragment.createConfirmCropFragment(
                        -1, isBlurred.first, isBlurred.second, isRotation, hasFilter, hasGlare))
                    .addToBackStack(null)
                    .commit()
            }
        }
    }

    /** The document browser; CaptureActivity closes when it ends with a submitted document. */
    fun openBrowserOption() {
        // Started from the activity, so the result reaches the activity's onActivityResult, not
        // this fragment's; when the fragment is detached, nothing is launched.
        val activity = activity ?: return
        @Suppress("DEPRECATION")
        activity.startActivityForResult(
            Intent().setClassName(activity, "com.tortavik.lens.camera.views.DocumentBrowserActivity"), 321456
        )
    }

    /** An image file picked in the more menu, processed as the browser's pictures are. */
    fun processFileSelected(uri: Uri) {
        processPicked(uri, 22)
    }

    /**
     * Shared by the photo picker (code 3) and the more-menu file (code 22); the decoded bitmap is
     * sent both as the only image and as the single bitmap.
     */
    private fun processPicked(uri: Uri, what: Int) {
        val context = context ?: return
        val bitmap = runCatching {
            // The software allocator gives a bitmap whose pixels can be read directly;
            // ImageDecoder's default may return a hardware bitmap, which does not allow that.
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, uri)) { decoder, _, _ ->
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
        }.getOrNull()
        // An unreadable URI, or a decode that throws, is written to the exported logs, and nothing
        // is shown or sent.
        if (bitmap == null) {
            ExportLogsHelper.appendLog("CaptureFragment: cannot read $uri", context)
            return
        }
        showProcessing()
        send(what, ImageProcessorParams(images = listOf(bitmap), bitmap = bitmap,
            isAutoCapture = preferences.handsFreeDocumentCapture, documentType = documentType()))
    }

    private fun onPreviewFrame(frame: Frame) {
        // Frames are dropped while one is in flight, before the view exists or after it is gone,
        // and while the processing overlay is up.
        if (processorBusy || !isFragmentReady() || binding.processingLayout.visibility == View.VISIBLE) return
        // For LONG_RECEIPT, frames go only during a stitch: three frames get codes 7, 8 and 8,
        // each carrying the stitch preview's current width.
        val what = if (documentTypeSelected == SelectedDocumentType.LONG_RECEIPT) {
            if (!stitching) return
            frame.stitchPreviewWidth = lyStitchingBinding.ivPreviewStitching.width
            if (stitchFramesSent++ == 0) 7 else 8
        } else {
            // Without auto capture, frames are only for the detection box, which the user may turn off;
            // CODE has none (an OCR'd frame counts as a capture), the button reads the picture instead.
            if (!preferences.handsFreeDocumentCapture &&
                (!preferences.detect || documentTypeSelected == SelectedDocumentType.CODE)) return
            // Reached only past the check above. For example, with hands-free off and detect on, a
            // RECEIPT frame goes with code 1 and a CODE frame is dropped; with hands-free on,
            // frames go for every type.
            codesFor(documentTypeSelected).first
        }
        // A frame at a time: the processor says when it is free again.
        processorBusy = true
        send(what, ImageProcessorParams(frame = frame, isAutoCapture = preferences.handsFreeDocumentCapture,
            documentType = documentType()))
    }

    private fun send(what: Int, params: ImageProcessorParams) {
        // Without a processor the message is dropped without notice.
        processor?.let { it.sendMessage(it.obtainMessage(what, params)) }
    }

    /**
     * Throws IllegalArgumentException when DocumentType has no entry of the same name.
     */
    private fun documentType(): DocumentType = DocumentType.valueOf(documentTypeSelected.name)

    /** ImageProcessor's message codes for a type: (preview frame, picture). */
    private fun codesFor(type: SelectedDocumentType): Pair<Int, Int> = when (type) {
        // Pairs are (preview frame code, picture code); the when covers every
        // SelectedDocumentType, so a new entry must be added here or the code does not compile.
        SelectedDocumentType.RECEIPT, SelectedDocumentType.BILL, SelectedDocumentType.OTHER,
        SelectedDocumentType.LONG_RECEIPT -> 1 to 2
        // Card mode routes ANY_DOCUMENT like the card types (19, 5); any other mode routes it like
        // a receipt (1, 2).
        SelectedDocumentType.ANY_DOCUMENT ->
            if (TortavikLensHelper.settings.cameraProcessingMode == TortavikLensSettings.CameraProcessingMode.Card) 19 to 5 else 1 to 2
        SelectedDocumentType.CREDIT_CARD -> 4 to 5
        SelectedDocumentType.BUSINESS_CARD, SelectedDocumentType.INSURANCE_CARD, SelectedDocumentType.PASSPORT,
        SelectedDocumentType.DRIVER_LICENSE, SelectedDocumentType.NUTRITION_FACTS,
        SelectedDocumentType.SHIPPING_LABEL -> 19 to 5
        SelectedDocumentType.CHECK -> 11 to 12
        SelectedDocumentType.CODE -> 13 to 14
        SelectedDocumentType.W2 -> 15 to 16
        SelectedDocumentType.W9 -> 17 to 18
        SelectedDocumentType.BARCODES -> 20 to 21
        SelectedDocumentType.BANK_STATEMENTS -> 23 to 24
    }

    private fun showProcessing() {
        binding.processingLayout.visibility = View.VISIBLE
        captureFragmentUIManager.hideDocumentTypesLayout()
    }

    private fun hideProcessing() {
        // Runs from posted reports, so by then the fragment may have no view.
        if (!isFragmentReady()) return
        binding.processingLayout.visibility = View.GONE
        // During a stitch the stitch button holds that space, so the carousel stays hidden.
        if (!stitching) captureFragmentUIManager.showDocumentTypesLayout()
    }

    private fun onPagesProcessed(names: List<String>, isBlurred: Pair<Boolean, Float>, hasGlare: Boolean, isRotation: Boolean, hasFilter: Boolean) {
        if (!isFragmentReady()) return
        hideProcessing()
        // Pages are added in the processor's order; the session's first document then takes the
        // current type, replacing any type that an earlier capture set.
        names.forEach { SessionHelper.addToSession(it) }
        SessionHelper.sessionDocuments?.firstOrNull()?.documentType = documentType()
        // The counter grows by the page count, for example from 2 to 5 for three pages.
        preferences.galleryCounter += names.size
        ExportLogsHelper.appendLog("CaptureFragment: ${names.size} page(s) added as $documentTypeSelected", context)
        checkAutoSubmitDocumentOnCapture(isBlurred, hasGlare, isRotation, hasFilter)
    }

    /** The processor's reports; the ones that touch views are run on the main thread. */
    private inner class ProcessorListener : ImageProcessorListener {
        /**
         * The application context, not the activity.
         */
        override fun getContext(): Context = requireContext().applicationContext

        /**
         * requireActivity throws if the fragment is detached when the processor asks.
         */
        override fun getActivity(): Activity = requireActivity()

        override fun getBox(): BoxCanvasView = binding.boxCanvas

        override fun getStartTimeForProcess(): Long = this@CaptureFragment.startTimeForProcess

        override fun setStartTimeForProcess(value: Long) {
            this@CaptureFragment.startTimeForProcess = value
        }

        override fun onRefreshBoxView() {
            mainHandler.post { if (isFragmentReady()) binding.boxCanvas.invalidate() }
        }

        override fun onImageProcessingError() {
            // Cleared before posting, so the next preview frame can go at once while hiding the
            // overlay waits for the main thread.
            processorBusy = false
            mainHandler.post { hideProcessing() }
        }

        override fun onImageProcessingFinish(filePath: String, isBlurred: Pair<Boolean, Float>, hasGlare: Boolean, isRotation: Boolean, hasFilter: Boolean) {
            // A single path takes the list route, so both overloads add pages the same way.
            onImageProcessingFinish(listOf(filePath), isBlurred, hasGlare, isRotation, hasFilter)
        }

        override fun onImageProcessingFinish(filePaths: List<String>, isBlurred: Pair<Boolean, Float>, hasGlare: Boolean, isRotation: Boolean, hasFilter: Boolean) {
            processorBusy = false
            mainHandler.post { onPagesProcessed(filePaths, isBlurred, hasGlare, isRotation, hasFilter) }
        }

        override fun setImageProcessorBusy(value: Boolean) {
            // Lets the processor hold frames back, or free them, without a finished result.
            processorBusy = value
        }

        override fun onPreviewStitching(bitmap: Bitmap) {
            // Both the first and the updated stitch preview animate the preview's height with the
            // new bitmap.
            mainHandler.post { if (isFragmentReady()) captureFragmentUIManager.heightAnimation(bitmap) }
        }

        override fun onUpdatePreviewStitching(bitmap: Bitmap) {
            onPreviewStitching(bitmap)
        }

        override fun onUpdateAutoCaptureProgress(progress: Float) {
            captureFragmentUIManager.updateAutoCaptureProgress(progress)
        }

        override fun onAutoCapture() {
            // The picture is taken on the main thread; captureDocument then sends it with the
            // type's picture code.
            mainHandler.post { captureDocument() }
        }

        override fun onCaptureDone(json: JSONObject) {
            // The JSON is not read; these reports only end the overlay and leave the session as it
            // is.
            mainHandler.post { hideProcessing() }
        }

        override fun onAutoCaptureDone(json: JSONObject) {
            mainHandler.post { hideProcessing() }
        }

        // A picture whose text does not match: the user takes it again.
        override fun onCaptureProgress(json: JSONObject) {
            mainHandler.post { hideProcessing() }
        }
    }
}
