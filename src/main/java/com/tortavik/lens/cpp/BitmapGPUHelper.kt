package com.tortavik.lens.cpp

import android.graphics.Bitmap
import com.fullstory.FS

object BitmapGPUHelper {
    fun bitmapToByteArrayYUV(bitmap: Bitmap): ByteArray {
        return bitmapToNv21(bitmap.width, bitmap.height, bitmap)

    }

    private fun bitmapToNv21(inputWidth: Int, inputHeight: Int, bitmap: Bitmap): ByteArray {
        val argb = IntArray(inputWidth * inputHeight)

        bitmap.getPixels(argb, 0, inputWidth, 0, 0, inputWidth, inputHeight)

        // Full Y plane plus one interleaved VU pair per 2x2 block, rounding odd sizes up: 4x2
        // gives 8 + 2*1*2 = 12 bytes.
        val yuv = ByteArray(inputWidth * inputHeight + 2 * Math.ceil(inputHeight / 2.0).toInt() * Math.ceil(inputWidth / 2.0).toInt())
        encodeYUV420SP(yuv, argb, inputWidth, inputHeight)

        FS.bitmap_recycle(bitmap)

        return yuv
    }


    private fun encodeYUV420SP(yuv420sp: ByteArray, argb: IntArray, width: Int, height: Int) {
        val frameSize = width * height

        var yIndex = 0
        // The VU plane starts right after the Y plane.
        var uvIndex = frameSize

        var r: Int
        var g: Int
        var b: Int
        var y: Int
        var u: Int
        var v: Int
        var index = 0
        for (j in 0..<height) {
            for (i in 0..<width) {

                // Alpha is ignored.
                r = (argb[index] and 0xff0000) shr 16
                g = (argb[index] and 0xff00) shr 8
                b = argb[index] and 0xff

                // well known RGB to YUV algorithm
                y = ((66 * r + 129 * g + 25 * b + 128) shr 8) + 16
                // Integer BT.601 limited-range coefficients: white (255,255,255) gives Y 235, U
                // 128, V 128.
                u = ((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128
                v = ((112 * r - 94 * g - 18 * b + 128) shr 8) + 128

                // NV21 has a plane of Y and interleaved planes of VU each sampled by a factor of 2
                //    meaning for every 4 Y pixels there are 1 V and 1 U.  Note the sampling is every other
                //    pixel AND every other scanline.
                yuv420sp[yIndex++] = ((if (y < 0) 0 else (if ((y > 255)) 255 else y))).toByte()
                // Each even row starts at an even index (j*width), so index parity matches i on
                // those rows.
                if (j % 2 == 0 && index % 2 == 0) {
                    // NV21 stores V before U.
                    yuv420sp[uvIndex++] = ((if (v < 0) 0 else (if ((v > 255)) 255 else v))).toByte()
                    yuv420sp[uvIndex++] = ((if (u < 0) 0 else (if ((u > 255)) 255 else u))).toByte()
                }

                index++
            }
        }
    }
}
