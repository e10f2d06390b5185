package com.tortavik.flutter

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import io.flutter.plugin.common.EventChannel
import org.json.JSONObject

/**
 * The sink is the plugin's current one, set again whenever Dart listens or cancels. When it is
 * null, events are built and then dropped.
 */
class LensAnalyticsReceiver(var eventSink: EventChannel.EventSink?) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null)
            return

        val analyticsEventDict = JSONObject()

        // Broadcasts without an "event" extra send nothing to Flutter.
        if (intent.hasExtra("event")) {
            val event = intent.getStringExtra("event").orEmpty()
            analyticsEventDict.put("event", event)

            if (intent.hasExtra("params")) {
                val params = JSONObject()
                // The "params" extra holds a key name and "value" holds its value, giving a
                // one-entry object.
                params.put(intent.getStringExtra("params"), intent.getStringExtra("value"))
                analyticsEventDict.put("params", params)
            }

            eventSink?.success(analyticsEventDict.toMap())
        }
    }
}
