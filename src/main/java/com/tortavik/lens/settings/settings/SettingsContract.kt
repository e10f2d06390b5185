package com.tortavik.lens.settings.settings

import com.tortavik.lens.camera.capture.CaptureFragment

/** What the more-menu sheet reads from the capture screen. */
internal interface SettingsContract {
    val documentTypeSelected: CaptureFragment.SelectedDocumentType
}
