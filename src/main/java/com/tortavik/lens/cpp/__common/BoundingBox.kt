package com.tortavik.lens.cpp.__common

import org.opencv.core.Rect

/**
 * The OCR scan window: [viewWidth] x [viewHeight] percent of a frame of [frameWidth] x
 * [frameHeight], centred. Unknown frame sizes are taken as a 720 x 1280 portrait frame.
 */
fun getBoundingBox(frameWidth: Int?, frameHeight: Int?, viewWidth: Int, viewHeight: Int): Rect {
    val width = frameWidth ?: 720
    val height = frameHeight ?: 1280
    val boxWidth = width * viewWidth.coerceIn(1, 100) / 100
    val boxHeight = height * viewHeight.coerceIn(1, 100) / 100
    return Rect((width - boxWidth) / 2, (height - boxHeight) / 2, boxWidth, boxHeight)
}
