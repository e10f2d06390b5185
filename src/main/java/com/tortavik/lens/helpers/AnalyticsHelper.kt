/*
 * Records analytics events two ways: log hands each event to a background thread that broadcasts
 * an Intent with the event name, the optional param name and the lowercased value, and also
 * appends a JSON record through addJsonEvent. Records build up in jsonEvents until clearEvents
 * swaps in a new, empty array.
 */
package com.tortavik.lens.helpers

import android.content.Context
import android.content.Intent

import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

object AnalyticsHelper {
	private const val ANALYTICS_EVENT = "com.tortavik.lens.TortavikLensAnalyticsEvent"
	private const val EVENT = "event"
	private const val PARAMS = "params"
	private const val VALUE = "value"

	/**
	 * clearEvents replaces this array with a new one rather than emptying it, so a reference taken
	 * earlier still holds the old records.
	 */
	internal var jsonEvents = JSONArray()
	private val executor = Executors.newSingleThreadExecutor()

	fun log(
		event: AnalyticsEvent,
		context: Context?,
		params: AnalyticsParams? = null,
		value: String? = null,
	) {
		// Every call runs on the one single-thread executor, so the broadcast and the JSON record
		// are built off the caller's thread and events are recorded one at a time, in order.
		executor.execute {
			val intent = Intent(ANALYTICS_EVENT)
			intent.putExtra(EVENT, event.value)

			if (params != null) {
				intent.putExtra(PARAMS, params.value)
			}
			intent.putExtra(VALUE, value?.lowercase(Locale.ROOT))
			addJsonEvent(event, params, value)
			context?.sendBroadcast(intent)
		}
	}

	fun addJsonEvent(
		event: AnalyticsEvent,
		params: AnalyticsParams? = null,
		value: String? = null,
	) {
		val jsonEvent = JSONObject()
		val jsonParams = JSONObject()
		jsonEvent.put(EVENT, event.value)

		if (params != null) {
			// The value is keyed by the param's name and stored as an empty string when null; with
			// no params the value is left out of the JSON record, although log still broadcasts
			// it.
			jsonParams.put(params.value, value ?: "")
			jsonEvent.put(PARAMS, jsonParams)
		}
		// Time is in whole seconds since the epoch.
		jsonEvent.put("time", (System.currentTimeMillis() / 1000).toInt())
		jsonEvent.put("distinct_id", UUID.nameUUIDFromBytes(HeaderHelper.getUsername().toByteArray()))
		jsonEvent.put("customer_id", HeaderHelper.getUsername())
		// This id comes only from the event name, so every record of the same event gets the same
		// insert id.
		jsonEvent.put("\$insert_id", UUID.nameUUIDFromBytes(event.value.toByteArray()))
		jsonEvents.put(jsonEvent)
	}

	fun clearEvents() {
		jsonEvents = JSONArray()
	}
}
