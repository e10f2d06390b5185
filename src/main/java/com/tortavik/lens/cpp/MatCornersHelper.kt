package com.tortavik.lens.cpp

import org.opencv.core.Point

object MatCornersHelper {
    /**
     * Orders four corners as top-left, top-right, bottom-right, bottom-left: the smallest and
     * largest x + y are top-left and bottom-right, the largest and smallest x - y top-right and
     * bottom-left. Fewer than four points give nulls.
     */
    fun sortPoints(points: Array<Point>): Array<Point?> {
        if (points.size < 4) return arrayOfNulls(4)
        return arrayOf(
            points.minBy { it.x + it.y },
            points.maxBy { it.x - it.y },
            points.maxBy { it.x + it.y },
            points.minBy { it.x - it.y }
        )
    }
}
