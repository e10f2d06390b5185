package com.tortavik.lens.camera.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.recyclerview.widget.LinearLayoutManager
import com.tortavik.lens.R
import com.tortavik.lens.camera.adapter.PagesAdapter
import com.tortavik.lens.camera.dialogs.DocumentNotDetectedDialog
import com.tortavik.lens.camera.dialogs.GlareDetectedDialog
import com.tortavik.lens.camera.dialogs.ImageSizeDialog
import com.tortavik.lens.camera.listener.DocumentProcessingListener
import com.tortavik.lens.customviews.contentFragment.ContentFragment
import com.tortavik.lens.databinding.CropConfirmLensBinding
import com.tortavik.lens.helpers.FontHelper
import com.tortavik.lens.helpers.SessionHelper

/**
 * The confirm screen: the session's pages, one list-height page each, a page counter, and submit,
 * which hands the session to the host activity as a [DocumentProcessingListener]. Opened after a
 * capture or an import with what the processor found on the new page: no document, glare or a blurred
 * picture is pointed out first in a sheet, whose "try again" drops that page and goes back.
 */
class ConfirmCropFragment : ContentFragment(),
    DocumentNotDetectedDialog.DocumentNotDetectedListener,
    GlareDetectedDialog.GlareDetectedListener,
    ImageSizeDialog.ImageSizeListener {

    lateinit var binding: CropConfirmLensBinding
    private lateinit var adapter: PagesAdapter

    /** The submit button reads "next" instead of "submit" when true; no flow of this screen needs it. */
    val showNextButton = false

    /** The page in view, kept by DocumentScrollListener; shown in the page counter. */
    var currentPage = 0
        set(value) {
            field = value
            binding.pageCounter.text = getString(R.string.tortavik_lens_page_counter, value + 1, adapter.itemCount)
        }

    private val pages: MutableList<String>
        get() = SessionHelper.sessionDocuments?.firstOrNull()?.files ?: mutableListOf()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = CropConfirmLensBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as? AppCompatActivity)?.setSupportActionBar(binding.toolbar)
        binding.toolbar.setNavigationIcon(R.drawable.ic_tortavik_lens_close)
        binding.toolbar.setNavigationOnClickListener { goBack() }

        adapter = PagesAdapter(pages)
        binding.listPhotos.layoutManager = LinearLayoutManager(context)
        binding.listPhotos.adapter = adapter
        binding.listPhotos.addOnScrollListener(DocumentScrollListener(requireContext(), this, adapter))
        val position = requireArguments().getInt(POSITION).takeIf { it in pages.indices } ?: pages.lastIndex
        currentPage = maxOf(position, 0)
        binding.listPhotos.scrollToPosition(currentPage)

        binding.btnSubmit.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        binding.btnSubmit.setContent { ThemedConfirmContent(binding.btnSubmit, this, FontHelper.buttonTypeface)() }
        FontHelper.applyCustomFont(binding.root, null)
        if (savedInstanceState == null) showProcessingWarning()
    }

    private fun showProcessingWarning() {
        val arguments = requireArguments()
        val dialog = when {
            !arguments.getBoolean(HAS_FILTER) -> DocumentNotDetectedDialog()
            arguments.getBoolean(HAS_GLARE) -> GlareDetectedDialog()
            arguments.getBoolean(IS_BLURRED) -> ImageSizeDialog()
            else -> return
        }
        dialog.show(childFragmentManager, "processing_warning")
    }

    fun onSubmitClicked() {
        val listener = activity as? DocumentProcessingListener ?: return
        if (pages.isEmpty()) return
        if (requireArguments().getBoolean(IS_PDF)) listener.onSavePDFDocument() else listener.onSaveDocument()
    }

    /** "Try again": the page just taken leaves the session and the user goes back to take it again. */
    private fun retake(): Boolean {
        pages.removeLastOrNull()
        goBack()
        return true
    }

    /**
     * Back to the screen that opened this one: a capture screen that put it on the back stack is shown
     * again (this screen, or the one that replaced it after a crop, is removed first); otherwise the
     * activity handles back.
     */
    private fun goBack() {
        val manager = parentFragmentManager
        if (manager.backStackEntryCount > 0) {
            manager.beginTransaction().remove(this).commit()
            manager.popBackStack()
        } else {
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }
    }

    override fun onOkDocumentDetectionClicked() = true
    override fun onTryAgainDocumentDetectionClicked() = retake()
    override fun onOkGlareDetectionClicked() = true
    override fun onTryAgainGlareDetectionClicked() = retake()
    override fun onOkImageSizeClicked() = true
    override fun onTryAgainImageSizeClicked() = retake()

    companion object {
        private const val POSITION = "position"
        private const val IS_BLURRED = "isBlurred"
        private const val HAS_FILTER = "hasFilter"
        private const val HAS_GLARE = "hasGlare"
        private const val IS_PDF = "isPDF"

        /**
         * The confirm screen at page [position] (-1: the last). The flags are what the processor
         * reported for the new page (see ImageProcessorListener.onImageProcessingFinish); the
         * defaults mean nothing to point out. [isPDF]: the pages are submitted as one PDF.
         */
        fun createConfirmCropFragment(
            position: Int,
            isBlurred: Boolean = false,
            blurredValue: Float = 0f,
            isRotation: Boolean = true,
            hasFilter: Boolean = true,
            hasGlare: Boolean = false,
            isPDF: Boolean = false,
        ): ConfirmCropFragment = ConfirmCropFragment().apply {
            arguments = Bundle().apply {
                putInt(POSITION, position)
                putBoolean(IS_BLURRED, isBlurred)
                putBoolean(HAS_FILTER, hasFilter)
                putBoolean(HAS_GLARE, hasGlare)
                putBoolean(IS_PDF, isPDF)
            }
        }
    }
}
