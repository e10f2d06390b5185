package com.tortavik.lens.opencv

/** Which detector ImageProcessor runs; at most one at a time. */
enum class ProcessorMode {
    DocumentDetectorMode,
    CardDetectorMode,
    StitchingMode,
    CheckDetectorMode,
    W2DetectorMode,
    W9DetectorMode,
    OCRDetectorMode,
    BarcodesDetectorMode,
    BankStatementsMode
}
