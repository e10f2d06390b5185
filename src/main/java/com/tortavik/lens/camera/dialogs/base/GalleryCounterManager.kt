package com.tortavik.lens.camera.dialogs.base

import com.tortavik.lens.helpers.TortavikLensHelper

/** The capture screen's stored page counter; "try again" in a dialog gives back the page just taken. */
object GalleryCounterManager {
    fun reduceGalleryCounter() {
        TortavikLensHelper.runIfPreferencesAreInitialized { preferences ->
            if (preferences.galleryCounter > 0) preferences.galleryCounter--
        }
    }
}
