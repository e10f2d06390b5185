package com.tortavik.lens.camera.extensions

import android.content.Context
import android.content.res.Configuration

/** True while the device shows the dark theme. */
val Context.isNightModeActive: Boolean
    get() = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
