package com.tortavik.lens.helpers.preferences

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The user's Lens options and counters, kept in SharedPreferences under each property's name.
 * Nothing is cached here, so any number of instances can read and write side by side.
 */
class Preferences(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("tortavik_lens_preferences", Context.MODE_PRIVATE)

    // Capture screen
    var galleryCounter by Stored(0)
    var guideCounter by Stored(3)
    var zoomLevel by Stored(1f)
    var autoLightDetection by Stored(false)
    var isTorchModeEnabled by Stored(false)
    var handsFreeDocumentCapture by Stored(false)
    var showPoweredByTortavik by Stored(false)
    var lastSelectedDocumentType by Stored(0)
    var cameraToastCount by Stored(0)
    var cameraLandscapeToastCount by Stored(0)
    var cropToastCount by Stored(0)
    var detect by Stored(true)
    var afterCaptureCloseView by Stored(true)

    // Image processing
    // The detectors' model is built in (OpenCV), so its key is there from the start; ImageProcessor runs no detector without it.
    var cropModelKey by Stored<String?>("opencv")
    var cropCardModelKey by Stored<String?>(null)
    var stitchModelKey by Stored<String?>(null)
    var isGPUSupported by Stored(true)
    var isGPUTested by Stored(false)
    var isFraudDetectionOn by Stored(true)
    var stitchedFramesCount by Stored(0)
    var lastOCRJson by Stored("")
    var detectedObjects by Stored("")
    var lcdScores by Stored("")
    var lcdResults by Stored("")
    var corners by Stored("")
    var imageSize by Stored("")
    var documentMeta by Stored("")

    private class Stored<T>(private val default: T) : ReadWriteProperty<Preferences, T> {
        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: Preferences, property: KProperty<*>): T =
            (thisRef.prefs.all[property.name] ?: default) as T

        override fun setValue(thisRef: Preferences, property: KProperty<*>, value: T) {
            thisRef.prefs.edit().apply {
                when (value) {
                    is Int -> putInt(property.name, value)
                    is Float -> putFloat(property.name, value)
                    is Boolean -> putBoolean(property.name, value)
                    is String -> putString(property.name, value)
                    else -> remove(property.name)
                }
            }.apply()
        }
    }
}
