package com.tortavik.lens.helpers

import android.content.Context
import java.io.File

/** Lens keeps its page images in one folder of the app's files; a page is known by its file name. */
object FilesHelper {
    fun getFileByName(context: Context, name: String): File =
        File(File(context.filesDir, "tortavik_lens").apply { mkdirs() }, name)
}
