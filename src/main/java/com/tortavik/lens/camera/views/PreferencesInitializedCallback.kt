package com.tortavik.lens.camera.views

import com.tortavik.lens.helpers.SessionHelper
import com.tortavik.lens.helpers.preferences.Preferences

/** A gallery or browser import starts a session of its own, with the page counter back at zero. */
internal class PreferencesInitializedCallback : (Preferences) -> Unit {
    override fun invoke(preferences: Preferences) {
        SessionHelper.startNewSession()
        preferences.galleryCounter = 0
    }
}
