package com.tortavik.lens.customviews.fingercropview

import android.graphics.Rect

/** Told the area a finger drew on a [PaintCropView], in the view's pixels. */
interface FingerCropListener {
    fun onCropReady(rect: Rect)
}
