/*
 * Logs the detector error under the GPUHelper tag, then reports false to the wrapped callback.
 */
package com.tortavik.lens.cpp

import com.fullstory.FS

internal class DocumentDetectorErrorCallback(
    private val callback: (Boolean) -> Unit
) : (String) -> Unit {
    override fun invoke(error: String) {
        FS.log_d("GPUHelper", error)
        callback.invoke(false)
    }
}
