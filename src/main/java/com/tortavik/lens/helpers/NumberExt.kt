package com.tortavik.lens.helpers

import java.util.Locale
import kotlin.math.pow

/** The number with [digits] decimals, e.g. 1.25.format(1) is "1.3". */
fun Double.format(digits: Int): String = String.format(Locale.ROOT, "%.${digits}f", this)

/** [value] rounded half up to [places] decimals, e.g. round(0.876, 2) is 0.88. */
fun round(value: Double, places: Int): Double {
    val factor = 10.0.pow(places)
    return kotlin.math.floor(value * factor + 0.5) / factor
}
