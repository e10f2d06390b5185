/*
 * Opens the system document picker for an image or a PDF and turns the picked file into bitmaps,
 * one per PDF page. Each bitmap goes to an ImageProcessor on a private HandlerThread with code 22.
 * A task posted behind those messages moves back to the main thread and opens the confirm screen,
 * or finishes the activity when the session has no pages. The nested Listener adds each result's
 * paths to the session and keeps a blurred result for the confirm screen.
 */
package com.tortavik.lens.camera.views

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.rendering.PDFRenderer
import com.tortavik.lens.customviews.contentFragment.ContentFragment
import com.tortavik.lens.customviews.helpers.AnimationsHelper
import com.tortavik.lens.extrahelpers.GalleryHelper
import com.tortavik.lens.helpers.BoxCanvasView
import com.tortavik.lens.helpers.ImageProcessorListener
import com.tortavik.lens.helpers.LogHelper
import com.tortavik.lens.helpers.SessionHelper
import com.tortavik.lens.helpers.TortavikLensHelper
import com.tortavik.lens.opencv.ImageProcessor
import com.tortavik.lens.opencv.ImageProcessorParams

/**
 * Opens the system file chooser for an image or a PDF. The image, or each page of the PDF drawn as
 * an image, goes through ImageProcessor's browser path into the session; then the confirm screen
 * opens, told whether the pages came from a PDF.
 */
internal class DocumentBrowserFragment : ContentFragment() {
    private var workerThread: HandlerThread? = null
    private var processor: ImageProcessor? = null
    private var fileLauncher: ActivityResultLauncher<Array<String>>? = null
    /**
     * Set by openFile from the file's first bytes and passed to the confirm screen, which then
     * submits the pages as a PDF.
     */
    private var isPDF = false
    /**
     * Only ever set to a blurred result, so once any page is blurred it stays set, holding the
     * last blurred page's value.
     */
    private var blur = Pair(false, 0f)

    companion object {
        // Rendering scale: a US Letter page of 8.5 by 11 inches becomes 1275 by 1650 pixels.
        private const val PDF_DPI = 150f
        private const val BROWSER_BITMAP = 22

        fun startNewSession(): DocumentBrowserFragment {
            TortavikLensHelper.runIfPreferencesAreInitialized(callback = PreferencesInitializedCallback())
            return DocumentBrowserFragment()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Keeps a second attach of the same instance from starting another thread or opening the
        // picker again.
        if (workerThread == null) {
            workerThread = HandlerThread("Browser Worker Thread").apply { start() }
            processor = ImageProcessor(workerThread!!.looper, Listener(context, this))
            fileLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { openFile(it) }
            fileLauncher?.launch(arrayOf("image/*", "application/pdf"))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        workerThread?.quitSafely()
    }

    private fun openFile(uri: Uri?) {
        val context = context ?: return
        // Nothing picked: leave the browser.
        if (uri == null) return leave()
        // An existing session keeps its pages, so the picked pages are added after them.
        if (!SessionHelper.hasSession()) SessionHelper.startNewSession()
        showProgress()
        // A PDF is recognised by its first four bytes being %PDF, not by MIME type; a stream that
        // cannot be opened, or yields fewer than four bytes, counts as an image.
        isPDF = context.contentResolver.openInputStream(uri)?.use { input ->
            ByteArray(4).let { input.read(it) == 4 && String(it) == "%PDF" }
        } ?: false
        // An image that GalleryHelper cannot read yields no pages, and no messages are sent.
        val pages = if (isPDF) pdfPages(context, uri) else listOfNotNull(GalleryHelper.getBitmap(context, uri))
        pages.forEach { page ->
            processor?.sendMessage(processor!!.obtainMessage(BROWSER_BITMAP, ImageProcessorParams(bitmap = page)))
        }
        // The processor handles its messages in order: once it reaches this one, every page's result is
        // already posted to the main thread ahead of the confirm screen.
        processor?.post { Handler(Looper.getMainLooper()).post { openConfirm() } }
    }

    /**
     * Any failure while loading or rendering is logged and gives an empty list, never a partial
     * one, because the list exists only after every page has rendered.
     */
    private fun pdfPages(context: Context, uri: Uri): List<Bitmap> = runCatching {
        PDFBoxResourceLoader.init(context.applicationContext)
        context.contentResolver.openInputStream(uri)?.use { input ->
            PDDocument.load(input).use { document ->
                val renderer = PDFRenderer(document)
                (0 until document.numberOfPages).map { renderer.renderImageWithDPI(it, PDF_DPI) }
            }
        }
    }.onFailure { LogHelper.e("DocumentBrowserFragment", "PDF not read: ${it.message}") }.getOrNull() ?: emptyList()

    private fun openConfirm() {
        // The posted task can run after the fragment is removed, and then it does nothing.
        if (!isAdded) return
        hideProgress()
        // A session without pages, for example after an unreadable PDF in a new session, finishes
        // the activity instead.
        if (SessionHelper.sessionDocuments?.firstOrNull()?.files.isNullOrEmpty()) return leave()
        startFragment(
            ConfirmCropFragment.createConfirmCropFragment(
                position = -1,
                isBlurred = blur.first,
                blurredValue = blur.second,
                isPDF = isPDF
            ),
            AnimationsHelper.APPEAR_FROM_RIGHT
        )
    }

    private fun leave() {
        hideProgress()
        activity?.finish()
    }

    /** Adds each processed page to the session; the confirm screen opens once all pages are done. */
    class Listener(private val context: Context, private val fragment: DocumentBrowserFragment) : ImageProcessorListener {
        override fun getContext(): Context = context

        override fun getActivity(): FragmentActivity = fragment.requireActivity()

        /**
         * Nothing is previewed here, so each call hands out a new box view that is not attached to
         * any layout.
         */
        override fun getBox(): BoxCanvasView = BoxCanvasView(context)

        override fun onRefreshBoxView() {}

        /**
         * A failed page is only logged; the confirm screen still opens with the pages that
         * succeeded.
         */
        override fun onImageProcessingError() {
            LogHelper.e("DocumentBrowserFragment", "a page was not processed")
        }

        override fun onImageProcessingFinish(filePath: String, isBlurred: Pair<Boolean, Float>, hasGlare: Boolean, isRotation: Boolean, hasFilter: Boolean) {
            onImageProcessingFinish(listOf(filePath), isBlurred, hasGlare, isRotation, hasFilter)
        }

        override fun onImageProcessingFinish(filePaths: List<String>, isBlurred: Pair<Boolean, Float>, hasGlare: Boolean, isRotation: Boolean, hasFilter: Boolean) {
            filePaths.forEach { SessionHelper.addToSession(it) }
            if (isBlurred.first) fragment.blur = isBlurred
        }

        /**
         * Nothing here is gated on the busy flag, so the call is ignored.
         */
        override fun setImageProcessorBusy(value: Boolean) {}
    }
}
