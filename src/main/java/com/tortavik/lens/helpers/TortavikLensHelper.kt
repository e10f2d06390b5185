package com.tortavik.lens.helpers

import android.app.ActivityManager
import android.content.Context
import com.tortavik.lens.helpers.preferences.Preferences

/**
 * The state Lens keeps between screens: what configure set (credentials, settings, preferences,
 * the upload queue) and the GPU flags.
 */
object TortavikLensHelper {
    @JvmField
    var settings = TortavikLensSettings()

    fun getSettings(): TortavikLensSettings = settings

    var credentials = TortavikLensCredentials()

    lateinit var uploadingProcessHelper: UploadingProcessHelper

    fun isUploadingProcessHelperInitialized(): Boolean = ::uploadingProcessHelper.isInitialized

    /** Pages captured in the current session. */
    val sessionScanCount: Int
        get() = SessionHelper.sessionDocuments?.sumOf { it.files.size } ?: 0

    private var preferences: Preferences? = null
    private var deviceGPU = false
    private var gpuSupported = false

    internal fun configure(context: Context, credentials: TortavikLensCredentials, settings: TortavikLensSettings) {
        this.credentials = credentials
        this.settings = settings
        val preferences = Preferences(context).also { preferences = it }
        // The detectors' GPU path needs OpenGL ES 3.1; a later test on a real frame may still turn it off.
        val glEs = (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).deviceConfigurationInfo.reqGlEsVersion
        deviceGPU = glEs >= 0x30001
        gpuSupported = deviceGPU && preferences.isGPUSupported
        if (!isUploadingProcessHelperInitialized()) {
            uploadingProcessHelper = UploadingProcessHelper()
        }
    }

    fun deviceSupportGPU(): Boolean = deviceGPU

    fun isGPUSupported(): Boolean = gpuSupported

    fun setGPUSupported(value: Boolean) {
        gpuSupported = value
    }

    /** Runs [callback] with the preferences if Lens has been configured; otherwise does nothing. */
    fun runIfPreferencesAreInitialized(callback: (Preferences) -> Unit) {
        preferences?.let(callback)
    }
}
