package com.tortavik.lens.helpers

import java.util.Locale

/** The kinds of document Lens captures; [value] is the name the Lens server gets, e.g. "long_receipt". */
enum class DocumentType {
    RECEIPT, BILL, OTHER, LONG_RECEIPT, CHECK, CODE, W2, W9, BARCODES, BANK_STATEMENTS, CREDIT_CARD,
    BUSINESS_CARD, INSURANCE_CARD, PASSPORT, DRIVER_LICENSE, NUTRITION_FACTS, SHIPPING_LABEL, ANY_DOCUMENT;

    val value: String get() = name.lowercase(Locale.ROOT)
}
