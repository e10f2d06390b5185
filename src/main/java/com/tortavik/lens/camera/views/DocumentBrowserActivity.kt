/*
 * Hosts the document browser: on creation it may block screenshots, inflates its layout and opens
 * a fresh DocumentBrowserFragment session. As a DocumentProcessingListener it reacts to save
 * callbacks. A plain or PDF save starts an upload of the first entry in the shared
 * SessionHelper.sessionDocuments list through UploadDocumentsService, then reports RESULT_OK and
 * finishes.
 */
package com.tortavik.lens.camera.views

import android.app.Application
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import com.google.android.material.tabs.TabLayout
import com.tortavik.lens.R
import com.tortavik.lens.camera.listener.DocumentProcessingListener
import com.tortavik.lens.customviews.contentFragment.BaseContentActivity
import com.tortavik.lens.customviews.helpers.AnimationsHelper
import com.tortavik.lens.databinding.ActivityDocumentBrowserBinding
import com.tortavik.lens.extrahelpers.ThemeColorHelper
import com.tortavik.lens.helpers.AnalyticsEvent
import com.tortavik.lens.helpers.AnalyticsHelper
import com.tortavik.lens.helpers.SessionHelper
import com.tortavik.lens.helpers.TortavikLensHelper
import com.tortavik.lens.service.UploadDocumentsService

class DocumentBrowserActivity : BaseContentActivity(), DocumentProcessingListener {
    // Variables
    private lateinit var binding: ActivityDocumentBrowserBinding

    override fun getTabLayout(): TabLayout? {
        return null
    }

    override fun hasOngoingProcesses(): Boolean {
        return false
    }

    override fun getApplicationFragment(): Application {
        return application
    }

    override fun getFragmentHolderViewId(): Int {
        return R.id.tortavik_lens_lyt_content
    }

    override fun hideProgress() {
        // The fade runs only while the overlay is visible, so calling this when progress is
        // already hidden does nothing.
        if (binding.progress.visibility == View.VISIBLE) {
            AnimationsHelper.startFadeOutAnimation(binding.progress, 150, true)
        }
    }

    override fun showProgress() {
        binding.progress.visibility = View.VISIBLE
    }

    /**
     * The title is ignored; every overload shows the same overlay.
     */
    override fun showProgress(titleId: Int) {
        this.showProgress()
    }

    override fun showProgress(title: String) {
        this.showProgress()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Block screenshots unless they are enabled
        if (!TortavikLensHelper.settings.enableScreenshots) {
            // Setting FLAG_SECURE keeps the window's content out of screenshots and screen
            // recordings.
            this.window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }

        // Inflate view's layout
        binding = ActivityDocumentBrowserBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // setContentView must run first so the view named by getFragmentHolderViewId exists when
        // the fragment is placed.
        startFragment(
            DocumentBrowserFragment.startNewSession(),
            AnimationsHelper.APPEAR_FROM_BOTTOM
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        AnalyticsHelper.log(AnalyticsEvent.SESSION_END, this)
    }

    // region Theme Color Methods
    override fun onResume() {
        super.onResume()

        // Colors are reapplied on every resume, so a changed theme setting shows when the user
        // returns.
        applyThemeColors()
    }

    private fun applyThemeColors() {
        binding.loadingIndicator.setIndicatorColor(
            ThemeColorHelper.getPrimaryColorFromTortavikSettings(
                this
            )
        )

        ThemeColorHelper.setSecondaryColorToStatusBar(this)
    }
    // endregion

    override fun onSaveDocument() {
        super.onSaveDocument()
        // The upload runs as a foreground service, so it is not tied to this activity and goes on
        // after finish().
        uploadSession(isPDF = false)
        // setResult must come before finish() for RESULT_OK to reach the caller.
        setResult(RESULT_OK)
        finish()
    }

    override fun onSavePDFDocument() {
        super.onSavePDFDocument()
        uploadSession(isPDF = true)
        setResult(RESULT_OK)
        finish()
    }

    /**
     * Dictated documents start no upload here, and the activity stays open.
     */
    override fun onSaveDictateDocument() {
        super.onSaveDictateDocument()
    }

    /**
     * Uploads the first session document; with no session document nothing is uploaded.
     */
    private fun uploadSession(isPDF: Boolean) {
        // Returning on a null or empty list keeps the first() lookups below from running with no
        // entries; the service gets the first entry's session id, files and document type, with
        // isPDF passed on unchanged.
        if (SessionHelper.sessionDocuments.isNullOrEmpty()) return
        // Upload session with the document
        startForegroundService(
            UploadDocumentsService.createUploadIntent(
                this,
                sessionId = SessionHelper.sessionDocuments?.first()?.sessionId!!,
                files = SessionHelper.sessionDocuments?.first()?.files!!,
                documentType = SessionHelper.sessionDocuments?.first()?.documentType!!,
                isPDF = isPDF
            )
        )
    }
}
