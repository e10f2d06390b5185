package com.tortavik.lens.camera.extensions

import android.content.Context
import android.content.res.Configuration

/** Whether the context's configuration is in dark (night) mode; callers use it as a property or a call. */
@get:JvmName("nightModeActive")
val Context.isNightModeActive: Boolean
    get() = isNightModeActive()

fun Context.isNightModeActive(): Boolean =
    resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
