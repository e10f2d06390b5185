/*
 * Hosts the gallery flow: it opens a fresh GalleryFragment session, logs a gallery-open event and,
 * on save, decides how the first entry of SessionHelper.sessionDocuments reaches
 * UploadDocumentsService. TortavikLensHelper.settings drives the choice. Attach mode sends the
 * files against a receipt id. A multi-file session with multiple documents on asks through
 * DocumentDetectedDialog whether it is one document or several. Otherwise the session may be cut
 * to its first file and uploaded whole. Each upload path first calls closeGallery, which sets the
 * result and finishes, and then starts the foreground service.
 */
package com.tortavik.lens.camera.views

import android.app.Application
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import com.google.android.material.tabs.TabLayout
import com.tortavik.lens.R
import com.tortavik.lens.TortavikLens
import com.tortavik.lens.camera.dialogs.DocumentDetectedDialog
import com.tortavik.lens.camera.listener.DocumentProcessingListener
import com.tortavik.lens.customviews.contentFragment.BaseContentActivity
import com.tortavik.lens.customviews.helpers.AnimationsHelper
import com.tortavik.lens.databinding.ActivityGalleryBinding
import com.tortavik.lens.extrahelpers.ThemeColorHelper
import com.tortavik.lens.helpers.AnalyticsEvent
import com.tortavik.lens.helpers.AnalyticsHelper
import com.tortavik.lens.helpers.AnalyticsParams
import com.tortavik.lens.helpers.SessionHelper
import com.tortavik.lens.helpers.TortavikLensHelper
import com.tortavik.lens.helpers.models.DocumentUploadModel
import com.tortavik.lens.helpers.preferences.Preferences
import com.tortavik.lens.service.UploadDocumentsService
import org.json.JSONObject
import java.util.UUID

class GalleryActivity : BaseContentActivity(), DocumentProcessingListener,
    DocumentDetectedDialog.DocumentDetectedListener {
    // Variables
    private lateinit var binding: ActivityGalleryBinding

    // region Tabs
    override fun getTabLayout(): TabLayout? {
        return null
    }
    // endregion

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
        if (binding.progress.visibility == View.VISIBLE) {
            AnimationsHelper.startFadeOutAnimation(binding.progress, 150, true)
        }
    }

    override fun showProgress() {
        binding.progress.visibility = View.VISIBLE
    }

    override fun showProgress(titleId: Int) {
        this.showProgress()
    }

    override fun showProgress(title: String) {
        this.showProgress()
    }

    /**
     * Sends an update only when multiple documents are on; for amount 3 the payload is
     * {"status":"start","msg":"on_multiple_documents","data":3}.
     */
    private fun notifyMultipleDocuments(amount: Int) {
        if (!TortavikLensHelper.settings.multipleDocumentsIsOn) {
            return
        }
        val delegateObject = JSONObject();
        delegateObject.put("status", "start")
        delegateObject.put("msg", "on_multiple_documents")
        delegateObject.put("data", amount)
        TortavikLens.delegateLensUpdate(delegateObject)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Block screenshots unless they are enabled
        if (!TortavikLensHelper.settings.enableScreenshots) {
            this.window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }

        // Inflate view's layout
        binding = ActivityGalleryBinding.inflate(layoutInflater)
        setContentView(binding.root)

        startFragment(
            GalleryFragment.startNewSession(),
            AnimationsHelper.APPEAR_FROM_BOTTOM
        )

        AnalyticsHelper.log(
            AnalyticsEvent.GALLERY_OPEN,
            this,
            AnalyticsParams.TYPE,
            "gallery"
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        AnalyticsHelper.log(AnalyticsEvent.SESSION_END, this)
    }

    // region Theme Color Methods
    override fun onResume() {
        super.onResume()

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

    // region Post Processing Documents
    override fun onSaveDocument() {
        // Derive to a different method
        if (TortavikLensHelper.settings.attachDocumentMode) {
            // Attach mode skips the dialog and the trimming below: the gallery closes and only the
            // first document's files go to the receipt.
            closeGallery()
            attachDocumentToReceipt()
            return
        }

        // With no session document, saving does nothing and the gallery stays open.
        val firstDocument = SessionHelper.sessionDocuments?.firstOrNull() ?: return

        // For example, a 3-image session with multiple documents on opens the dialog instead of
        // uploading, and onYesClick or onNoClicked then finishes the save.
        if (firstDocument.sessionSize > 1
            && TortavikLensHelper.settings.multipleDocumentsIsOn
        ) {
            showDocumentDetectedDialog()
            return
        }

        // With stitching, stitching of other types and multi-page capture all off, a session of
        // more than one file keeps only entries equal to its first file, so a 3-image session
        // uploads just its first image.
        if (!TortavikLensHelper.settings.stitchIsOn
            && !TortavikLensHelper.settings.stitchOtherIsOn
            && !TortavikLensHelper.settings.multiplePagesCaptureIsOn
            && (SessionHelper.sessionDocuments?.first()?.sessionSize ?: 0) > 1
        ) {
            SessionHelper.sessionDocuments?.first()?.run {
                files.retainAll { it == files.first() }
            }
        }

        closeGallery()
        uploadSession()
    }

    override fun onSavePDFDocument() {
        // PDF and dictate saves only run the base behaviour; this activity uploads nothing for
        // them.
        super.onSavePDFDocument()
    }

    override fun onSaveDictateDocument() {
        super.onSaveDictateDocument()
    }

    /**
     * Callers start their upload after this returns, and that code still runs because finish()
     * only schedules the activity's end.
     */
    private fun closeGallery() {
        // Result value
        if (TortavikLensHelper.settings.moreMenuIsOn
            && TortavikLensHelper.settings.moreSettingsMenuIsOn
        ) {
            // When both menus are on, the user's stored afterCaptureCloseView preference picks the
            // result; otherwise the closeCameraOnSubmit setting does.
            val prefs = Preferences(this)
            if (prefs.afterCaptureCloseView) {
                setResult(RESULT_OK)
            } else {
                setResult(RESULT_CANCELED)
            }
        } else {
            if (TortavikLensHelper.settings.closeCameraOnSubmit) {
                setResult(RESULT_OK)
            } else {
                setResult(RESULT_CANCELED)
            }
        }

        // Finish
        finish()
    }

    /**
     * Sends all of the first entry's files under its one session id as a single upload; it is
     * reached only after onSaveDocument has found a first entry.
     */
    private fun uploadSession() {
        // Upload session with the document
        startForegroundService(
            UploadDocumentsService.createUploadIntent(
                this,
                sessionId = SessionHelper.sessionDocuments?.first()?.sessionId!!,
                files = SessionHelper.sessionDocuments?.first()?.files!!,
                documentType = SessionHelper.sessionDocuments?.first()?.documentType!!
            )
        )
    }
    // endregion

    // region Attach Document Mode
    private fun attachDocumentToReceipt() {
        val document = SessionHelper.sessionDocuments?.firstOrNull() ?: return
        // A missing receipt id also ends the attach silently, after the caller has already closed
        // the gallery.
        val receiptId = TortavikLensHelper.settings.receiptId ?: return
        // Upload document with the receipt
        startForegroundService(
            if (receiptId != null) {
                // Only the document's files go with the receipt id; its session id and document
                // type are not passed.
                UploadDocumentsService.createAttachDocumentIntent(
                    this,
                    receiptId = receiptId,
                    files = document.files
                )
            } else {
                null
            }
        )
    }
    // endregion

    // region Document Detected Dialog
    private fun showDocumentDetectedDialog() {
        DocumentDetectedDialog().show(supportFragmentManager, "document_detected")
    }

    /**
     * Yes treats every file as one document, uploaded under the existing session id.
     */
    override fun onYesClick(): Boolean {
        closeGallery()
        uploadSession()
        return true
    }

    /**
     * No treats each file as its own document; the gallery closes first and the split upload
     * follows.
     */
    override fun onNoClicked(): Boolean {
        closeGallery()
        splitSessionDocuments()
        return true
    }

    // NOTE: this method is in charge of:
    // - Notify the number of documents
    // - Split each document element in the SessionHelper.sessionDocuments
    // - Start the multi-upload service
    private fun splitSessionDocuments() {
        // Notify the number of documents only on multiple documents on
        notifyMultipleDocuments(SessionHelper.sessionDocuments?.first()?.sessionSize ?: 1)

        // Capture current document
        val currentDocument = SessionHelper.sessionDocuments?.first()

        // Prepare
        SessionHelper.sessionDocuments = ArrayList()

        // The original entry is held in currentDocument because the shared list was just replaced;
        // a 3-file session becomes 3 entries of one file each, all keeping the original document
        // type.
        currentDocument?.files?.forEach {
            // The first 16 characters of a random UUID with its dashes removed give each split
            // entry a fresh id in place of the original session id.
            val singleSessionId = UUID.randomUUID()
                .toString().replace("-", "").substring(0, 16)
            val document = DocumentUploadModel(singleSessionId)
            document.documentType = currentDocument.documentType
            document.files = ArrayList()
            document.files.add(it)

            SessionHelper.sessionDocuments?.add(document)
        }

        // Send upload intent
        SessionHelper.sessionDocuments?.let {
            // The whole new list goes in one multi-upload intent; with no current document the
            // list is empty and is still passed on.
            startForegroundService(
                UploadDocumentsService.createMultiUploadIntent(
                    this,
                    it
                )
            )
        }
    }
    // endregion
}
