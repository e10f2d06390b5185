package com.tortavik.lens.helpers

import android.content.Context
import java.io.File

/** With saveLogsIsOn, copies of the images Lens produced go into a log folder beside the export log. */
object SaveLogsHelper {
    fun saveStitchedImage(context: Context, name: String) = save(context, name, "stitched_")

    fun saveCroppedImage(context: Context, name: String) = save(context, name, "cropped_")

    private fun save(context: Context, name: String, prefix: String) {
        if (!TortavikLensHelper.settings.saveLogsIsOn) return
        val source = FilesHelper.getFileByName(context, name)
        val folder = File(context.filesDir, "log_images").apply { mkdirs() }
        source.copyTo(File(folder, prefix + source.name), overwrite = true)
        ExportLogsHelper.appendLog("saved log image $prefix${source.name}", context)
    }
}
