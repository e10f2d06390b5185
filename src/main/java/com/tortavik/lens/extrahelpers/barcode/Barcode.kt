package com.tortavik.lens.extrahelpers.barcode

import android.graphics.Point

/** A barcode read in a picture: its text and its outline, corners top-left, top-right, bottom-right, bottom-left. */
class Barcode(val rawValue: String, val corners: Array<Point>)
