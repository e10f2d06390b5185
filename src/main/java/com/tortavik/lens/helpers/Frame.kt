package com.tortavik.lens.helpers

/**
 * One camera picture for ImageProcessor. For preview messages [data] holds the raw NV21 frame of
 * [width] x [height] (the camera's own orientation); for still messages it holds an encoded image
 * (JPEG or PNG). [stitchPreviewWidth] and [frameRate] are used by long-receipt stitching.
 */
class Frame(
    var data: ByteArray,
    var width: Int,
    var height: Int,
    var stitchPreviewWidth: Int = 0,
    var frameRate: Double = 30.0
)
