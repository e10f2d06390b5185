package com.tortavik.lens.camera.extensions

import android.content.Context

/** The function form of [isNightModeActive], as some callers write it. */
fun Context.isNightModeActive(): Boolean = isNightModeActive
