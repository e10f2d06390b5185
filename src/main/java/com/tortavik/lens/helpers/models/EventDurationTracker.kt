package com.tortavik.lens.helpers.models

import com.tortavik.lens.helpers.ExportLogsHelper
import com.tortavik.lens.helpers.LogHelper

/** Timed steps of image processing. */
@Suppress("EnumEntryName")
enum class TimedEvent { inferenceCropTime }

/** Measures how long a [TimedEvent] takes and writes it to the export log. */
object EventDurationTracker {
    private val started = HashMap<TimedEvent, Long>()

    fun startTrackingDurationFor(event: TimedEvent) {
        synchronized(started) { started[event] = System.currentTimeMillis() }
    }

    fun stopTrackingDurationFor(event: TimedEvent) {
        // A stop without a start (or a second stop) logs nothing.
        val start = synchronized(started) { started.remove(event) } ?: return
        val message = "${event.name}: ${System.currentTimeMillis() - start} ms"
        LogHelper.d("EventDurationTracker", message)
        ExportLogsHelper.appendLog(message)
    }
}
