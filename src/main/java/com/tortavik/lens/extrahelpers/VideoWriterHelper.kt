package com.tortavik.lens.extrahelpers

import android.content.Context
import com.tortavik.lens.helpers.ExportLogsHelper
import org.opencv.core.Mat
import org.opencv.core.Size
import org.opencv.videoio.VideoWriter
import java.io.File

/** Records the frames of a stitching run (BGR) to stitching.avi (Motion JPEG) in the cache folder. */
object VideoWriterHelper {
    private var writer: VideoWriter? = null
    private var size = Size()

    /** Opens the recording once; later calls, until closeVideWriter, do nothing. */
    fun initVideoWriter(width: Int, height: Int, frameRate: Double, context: Context) {
        if (writer != null) return
        val file = File(context.cacheDir, "stitching.avi")
        size = Size(width.toDouble(), height.toDouble())
        writer = VideoWriter(file.absolutePath, VideoWriter.fourcc('M', 'J', 'P', 'G'), frameRate, size)
        if (writer?.isOpened != true) ExportLogsHelper.appendLog("VideoWriter could not open ${file.name}", context)
    }

    fun saveVideoWriter(mat: Mat) {
        val open = writer?.takeIf { it.isOpened } ?: return
        if (mat.size() == size) open.write(mat)
    }

    fun closeVideWriter() {
        writer?.release()
        writer = null
    }
}
