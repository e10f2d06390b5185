/*
 * Thin wrappers passing tag, message and optional throwable straight to android.util.Log.
 */
package com.tortavik.lens.helpers

import android.util.Log

object LogHelper {
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun e(tag: String, msg: String, t: Throwable? = null) {
        Log.e(tag, msg, t)
    }
}
