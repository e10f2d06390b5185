package com.tortavik.lens.cpp.detectors.glare

import com.tortavik.lens.cpp.detectors.Quads
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc

/** Glare: an over-exposed spot (brightness of at least 250) covering at least 1 % of the picture. */
object GlareDetector {
    private const val OVER_EXPOSED = 250.0
    private const val MIN_SPOT = 0.01

    fun hasGlare(mat: Mat): Boolean {
        if (mat.empty()) return false
        val mask = Mat()
        Imgproc.threshold(Quads.toGray(mat), mask, OVER_EXPOSED - 1, 255.0, Imgproc.THRESH_BINARY)
        if (Core.countNonZero(mask) < MIN_SPOT * mask.total()) return false
        val stats = Mat()
        val count = Imgproc.connectedComponentsWithStats(mask, Mat(), stats, Mat())
        // Label 0 is the background.
        val largest = (1 until count).maxOfOrNull { stats.get(it, Imgproc.CC_STAT_AREA)[0] } ?: 0.0
        return largest >= MIN_SPOT * mask.total()
    }
}
