package com.tortavik.lens.opencv

import android.graphics.Bitmap
import android.widget.ImageView
import com.tortavik.lens.helpers.DocumentType
import com.tortavik.lens.helpers.Frame

/**
 * The payload (msg.obj) of every ImageProcessor message: a camera [frame], gallery [images] or one
 * browser [bitmap], and how to treat them.
 */
class ImageProcessorParams(
    val filePath: String? = null,
    val imageView: ImageView? = null,
    val images: List<Bitmap>? = null,
    val frame: Frame? = null,
    val bitmap: Bitmap? = null,
    val isAutoCapture: Boolean = false,
    val isAutoCropped: Boolean = true,
    val documentType: DocumentType = DocumentType.RECEIPT
)
