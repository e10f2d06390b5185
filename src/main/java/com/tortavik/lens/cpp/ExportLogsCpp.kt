package com.tortavik.lens.cpp

/** The detectors' log buffer, emptied into the export log by ImageProcessor after each message. */
object ExportLogsCpp {
    private val buffer = StringBuilder()

    fun append(message: String) {
        synchronized(buffer) { buffer.append(message).append('\n') }
    }

    fun getLogsCpp(): String = synchronized(buffer) { buffer.toString() }

    fun cleanLogs() {
        synchronized(buffer) { buffer.setLength(0) }
    }
}
