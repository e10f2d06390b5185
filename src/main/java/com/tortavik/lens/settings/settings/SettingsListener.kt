package com.tortavik.lens.settings.settings

import android.net.Uri

/** What the more-menu sheet reports back to the capture screen. */
interface SettingsListener {
    fun onSettingsUpdate()

    fun onFileSelectedFromExplorer(uri: Uri)
}
