/*
 * Hosts the camera capture screen. On every start it checks the permissions listed in
 * PERMISSION_DESCRIPTIONS and asks for them through the result launcher. Once all are granted, it
 * replaces the content area with a new CaptureFragment session, and the sessionReset flag keeps
 * that to once per activity instance. When a document is saved through DocumentProcessingListener,
 * it sets RESULT_OK, finishes, and starts UploadDocumentsService with the first session document.
 * It is registered on the default EventBus from onCreate until onDestroy, so a posted
 * CloseCaptureActivityEvent closes it; on destroy it may post LensClosedEvent.
 */
package com.tortavik.lens.camera.views

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.INTERNET
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.tortavik.lens.R
import com.tortavik.lens.camera.capture.CaptureFragment
import com.tortavik.lens.camera.listener.DocumentProcessingListener
import com.tortavik.lens.customviews.helpers.AnimationsHelper
import com.tortavik.lens.databinding.CaptureActivityBinding
import com.tortavik.lens.extrahelpers.ThemeColorHelper
import com.tortavik.lens.helpers.AnalyticsEvent
import com.tortavik.lens.helpers.AnalyticsHelper
import com.tortavik.lens.helpers.BroadcastHelper
import com.tortavik.lens.helpers.CloseCaptureActivityEvent
import com.tortavik.lens.helpers.DialogsHelper
import com.tortavik.lens.helpers.ExportLogsHelper
import com.tortavik.lens.helpers.LogHelper
import com.tortavik.lens.helpers.PackageUploadEvent
import com.tortavik.lens.helpers.SessionHelper
import com.tortavik.lens.helpers.TortavikLensHelper
import com.tortavik.lens.helpers.events.LensClosedEvent
import com.tortavik.lens.helpers.preferences.Preferences
import com.tortavik.lens.service.UploadDocumentsService
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Activity to work with the camera preview
 */
internal class CaptureActivity : AppCompatActivity(), DocumentProcessingListener {
    private lateinit var viewBinding: CaptureActivityBinding
    /**
     * Set to true the first time permissions are found granted and never cleared, so later onStart
     * calls (for example after returning from settings) do not pop the back stack and create
     * another fragment.
     */
    private var sessionReset = false
    /**
     * Kept so that a grant arriving while the denial dialog is showing can dismiss it in
     * onPermissionsGranted.
     */
    private var permissionDialog: AlertDialog? = null
    private var cameraFragment: CaptureFragment? = null

    /**
     * Registered as a property initializer, so it exists before the activity reaches STARTED, as
     * registerForActivityResult requires. Every permission result is routed to
     * checkPermissionsResult.
     */
    private val permissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
            ::checkPermissionsResult
        )

    // region LIFECYCLE
    override fun onCreate(savedInstanceState: Bundle?) {
        LogHelper.d("TRACK_CAMERA", "CaptureActivity->onCreate()")
        ExportLogsHelper.appendLog("CaptureActivity->onCreate()")
        // The title feature and window flags are set before super.onCreate and setContentView,
        // because window features must be requested before any content is added.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // FLAG_SECURE blocks screenshots and screen recording of this window unless the settings
        // allow screenshots.
        if (!TortavikLensHelper.settings.enableScreenshots) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }
        super.onCreate(savedInstanceState)
        viewBinding = CaptureActivityBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)
        viewBinding.indicator.setIndicatorColor(
            ThemeColorHelper.getPrimaryColorFromTortavikSettings(this)
        )
        EventBus.getDefault().register(this)
    }

    override fun onStart() {
        super.onStart()
        LogHelper.d("TRACK_CAMERA", "CaptureActivity->onStart()")
        ExportLogsHelper.appendLog("CaptureActivity->onStart()")
        // Runs on every start, so permissions granted in system settings are picked up on return.
        // The sessionReset flag stops an already running session from restarting.
        if (hasAllPermissions()) {
            onPermissionsGranted()
        } else {
            // Requests every key of the map, including ones already granted, so the result map
            // covers the full set.
            permissionLauncher.launch(PERMISSION_DESCRIPTIONS.keys.toTypedArray())
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LogHelper.d("TRACK_CAMERA", "CaptureActivity->onDestroy()")
        ExportLogsHelper.appendLog("CaptureActivity->onDestroy()")
        // LensClosedEvent is posted before this activity unregisters from the same default bus.
        postLensClosedEvent()
        AnalyticsHelper.log(AnalyticsEvent.SESSION_END, this)
        EventBus.getDefault().unregister(this)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        ExportLogsHelper.appendLog("CaptureActivity->onActivityResult()")
        LogHelper.d("TRACK_CAMERA", "CaptureActivity->onActivityResult()")

        // Only an OK result for this request code closes the activity; any other code or result is
        // ignored.
        if (requestCode == 321456 && resultCode == RESULT_OK) {
            finish()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        ExportLogsHelper.appendLog("CaptureActivity-> onConfigurationChanged")
        LogHelper.d("TRACK_CAMERA", "CaptureActivity-> onConfigurationChanged: $newConfig")
    }

    // endregion

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCloseCaptureActivityEvent(closeCaptureActivityEvent: CloseCaptureActivityEvent) {
        // MAIN thread mode delivers the event on the UI thread whatever thread posted it, so
        // finish() is called there.
        finish()
    }

    fun showProgress() {
        this.viewBinding.progress.visibility = View.VISIBLE
    }

    fun hideProgress() {
        // Only a visible progress view is faded out; calls made while it is not visible do
        // nothing.
        if (this.viewBinding.progress.visibility == View.VISIBLE) {
            AnimationsHelper.startFadeOutAnimation(this.viewBinding.progress, 150, true)
        }
    }

    // region DOCUMENT PROCESSING LISTENER
    override fun onSaveDocument() {
        // Both save callbacks act only when the session document list is non-null and has a first
        // element; otherwise the activity stays open and nothing is uploaded.
        if (SessionHelper.sessionDocuments?.firstOrNull() != null) {
            finishWithResult()
            // finish() only schedules destruction, so the activity is still a usable context when
            // it starts the upload service right after.
            startUploadService(false)
        }
    }

    override fun onSavePDFDocument() {
        if (SessionHelper.sessionDocuments?.firstOrNull() != null) {
            finishWithResult()
            // Identical to onSaveDocument except that the upload is started with isPDF set to
            // true.
            startUploadService(true)
        }
    }
    // endregion

    private fun finishWithResult() {
        // The result is set before finish() so that the caller receives RESULT_OK.
        setResult(RESULT_OK)
        ExportLogsHelper.appendLog("checkCloseCameraOnSubmit() -> finish()")
        LogHelper.d("TRACK_CAMERA", "CaptureActivity->checkCloseCameraOnSubmit() -> finish()")
        finish()
    }

    // region PERMISSIONS
    private fun hasAllPermissions(): Boolean {
        // True only if every key in the map is granted; the description resource ids are ignored
        // here.
        return PERMISSION_DESCRIPTIONS.all { (permission, _) ->
            ContextCompat.checkSelfPermission(this,
                permission
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    private fun onPermissionsGranted() {
        // Only the first grant in this instance dismisses any denial dialog and starts the capture
        // session.
        if (!sessionReset) {
            permissionDialog?.dismiss()
            sessionReset = true
            startCaptureSession()
        }
    }

    private fun checkPermissionsResult(result: Map<String, @JvmSuppressWildcards Boolean>) {
        // An empty result (an interrupted request) skips the denial branch and starts nothing;
        // the next onStart asks again.
        result.takeIf { it.isNotEmpty() }?.let {
            // A single denied entry is enough. For example, {CAMERA=true,
            // POST_NOTIFICATIONS=false} sends an error broadcast, shows the dialog, and returns
            // without starting a session.
            if (it.any { permission -> !permission.value }) {
                BroadcastHelper.sendBroadcastGeneric(PackageUploadEvent(
                    "",
                    PackageUploadEvent.UploadEventType.ERROR,
                    "Camera permissions have not been granted"
                ), this)
                showPermissionDeniedDialog(result)
                return
            }
        }
        // Reached only when the result is non-empty and every entry is true.
        if (result.isNotEmpty()) onPermissionsGranted()
    }

    private fun showPermissionDeniedDialog(permissions: Map<String, Boolean>) {
        StringBuilder().apply {
            permissions.filter {
                !it.value
            }.forEach { denied ->
                val permissionName = denied.key.substringAfterLast(".")
                // The result keys are the same keys that were passed to launch(), so each one has
                // an entry in the map.
                val permissionDescription = PERMISSION_DESCRIPTIONS[denied.key]!!
                // Each denied permission adds one line of the form "- CAMERA: <description>"
                // followed by a newline.
                this.append("- $permissionName: ${getString(permissionDescription)}" + "\n" )
            }
        }.also {
            // The collected lines fill the placeholder in the body string. Every way out of the
            // dialog (button, close or dismiss) finishes the activity.
            permissionDialog = DialogsHelper.showInfo(
                context = this,
                title = getString(R.string.tortavik_lens_permissions_title),
                message = java.lang.String.format(
                    getString(R.string.tortavik_lens_permissions_body), it
                ),
                positiveLabel = getString(R.string.tortavik_go_to_settings_button),
                action = { ->
                    finish()
                    openAppSettings()
                },
                negativeLabel = getString(R.string.tortavik_lens_close),
                negativeAction = {
                    finish()
                },
                onDismiss = {
                    finish()
                },
            )
        }
    }

    private fun openAppSettings() {
        Intent().apply {
            action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            data = Uri.fromParts("package", packageName, null)
            // NEW_TASK starts the app details screen in its own task rather than on top of this
            // finishing activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(this)
        }
    }

    // endregion

    private fun postLensClosedEvent() {
        // LensClosedEvent is posted only when the uploading process helper reports that it is
        // initialized.
        if (TortavikLensHelper.isUploadingProcessHelperInitialized()) {
            EventBus.getDefault().post(LensClosedEvent())
        }
    }

    private fun startUploadService(isPDF: Boolean) {
        // Only the first session document is uploaded, and a null sessionId is passed as an empty
        // string.
        SessionHelper.sessionDocuments?.let { sessionDocuments ->
            sessionDocuments.firstOrNull()?.let {
                startForegroundService(
                    UploadDocumentsService.createUploadIntent(
                        context = this,
                        sessionId = it.sessionId ?: "",
                        files = it.files,
                        documentType = it.documentType,
                        isPDF = isPDF
                    )
                )
            }
        }
    }

    private fun startCaptureSession() {
        // The gallery counter is reset to 0 each time a new capture session starts.
        Preferences(this).galleryCounter = 0
        // The loop runs once per back stack entry counted at the start, and each pop completes
        // synchronously, so the stack is empty before the new fragment replaces the content.
        supportFragmentManager.apply {
            (0 until backStackEntryCount).forEach { _ ->
                popBackStackImmediate()
            }
            cameraFragment = CaptureFragment.startNewSession()
            // commitAllowingStateLoss lets the transaction go through even if the activity state
            // has already been saved.
            beginTransaction().replace(R.id.tortavik_lens_lyt_content, cameraFragment!!)
                .commitAllowingStateLoss()
        }
    }

    companion object {
        /**
         * Built once when the companion object is initialized, so it reflects the settings at that
         * moment. Insertion order (mutableMapOf keeps it) sets the order of the permission request
         * and of the lines in the denial dialog.
         */
        private val PERMISSION_DESCRIPTIONS: MutableMap<String, Int> =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Storage permissions are not requested from TIRAMISU on
                mutableMapOf<String, Int>().apply {
                    this[CAMERA] = R.string.tortavik_lens_permission_description_camera
                    this[INTERNET] = R.string.tortavik_lens_permission_description_internet
                    this[POST_NOTIFICATIONS] =
                        R.string.tortavik_lens_permission_description_notifications
                    // Location permissions are included only while location services are enabled
                    // in the settings.
                    if (TortavikLensHelper.settings.locationServicesIsOn) {
                        this[ACCESS_COARSE_LOCATION] =
                            R.string.tortavik_lens_permission_description_coarse_location
                        this[ACCESS_FINE_LOCATION] =
                            R.string.tortavik_lens_permission_description_fine_location
                    }
                }
            } else {
                // Below TIRAMISU, the storage permissions take the place of POST_NOTIFICATIONS.
                mutableMapOf<String, Int>().apply {
                    this[CAMERA] = R.string.tortavik_lens_permission_description_camera
                    this[INTERNET] = R.string.tortavik_lens_permission_description_internet
                    this[READ_EXTERNAL_STORAGE] =
                        R.string.tortavik_lens_permission_description_read_external_storage
                    this[WRITE_EXTERNAL_STORAGE] =
                        R.string.tortavik_lens_permission_description_write_external_storage
                    if (TortavikLensHelper.settings.locationServicesIsOn) {
                        this[ACCESS_COARSE_LOCATION] =
                            R.string.tortavik_lens_permission_description_coarse_location
                        this[ACCESS_FINE_LOCATION] =
                            R.string.tortavik_lens_permission_description_fine_location
                    }
                    if (TortavikLensHelper.settings.galleryIsOn
                        || TortavikLensHelper.settings.browseIsOn
                        || TortavikLensHelper.settings.backupDocsToGallery
                    ) {
                        this[READ_EXTERNAL_STORAGE] =
                            R.string.tortavik_lens_permission_description_read_external_storage
                        this[WRITE_EXTERNAL_STORAGE] =
                            R.string.tortavik_lens_permission_description_write_external_storage
                    }
                }
            }
    }
}
