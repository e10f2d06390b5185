package com.tortavik.lens.helpers

import android.content.Context
import java.io.File

/** Where Lens keeps its page images: the app's files folder. */
object FilesHelper {
    /** A bare name is resolved in the files folder; an absolute path is taken as it is. */
    fun getFileByName(context: Context, name: String): File =
        File(name).takeIf { it.isAbsolute } ?: File(context.filesDir, name)
}
