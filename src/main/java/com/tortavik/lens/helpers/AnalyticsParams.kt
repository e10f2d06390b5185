package com.tortavik.lens.helpers

import java.util.Locale

/** The key of an analytics event's one parameter; [value] is its name, e.g. "document_type". */
enum class AnalyticsParams {
    ACTION, DOCUMENT_TYPE, SOURCE, TYPE, VALUE;

    val value: String get() = name.lowercase(Locale.ROOT)
}
