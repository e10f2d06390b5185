package com.tortavik.lens.opencv

import android.content.Context
import com.tortavik.lens.cpp.ExportLogsCpp
import com.tortavik.lens.helpers.TortavikLensHelper
import com.tortavik.lens.helpers.preferences.Preferences

/** Where the detectors write their log lines; ImageProcessor moves them to the export log after each message. */
class FrameCallback {
    fun appendLog(message: String) {
        ExportLogsCpp.append(message)
    }
}

/** Handed to every detector with FrameCallback; nothing reads results through it. */
class ResultCallback

/** The outcome of GPUHelper.checkGPUSupport: an unsupported GPU is remembered as such. */
class GpuSupportCallback(private val context: Context) : (Boolean) -> Unit {
    override fun invoke(supported: Boolean) {
        if (!supported) {
            TortavikLensHelper.setGPUSupported(false)
            Preferences(context).isGPUSupported = false
        }
    }
}
