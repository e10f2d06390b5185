/*
 * Builds a JSON object with status "close", fixed framework version and build strings, and live
 * counts read from TortavikLensHelper.
 */
package com.tortavik.lens.helpers.events

import com.tortavik.lens.helpers.TortavikLensHelper
import org.json.JSONException
import org.json.JSONObject

class LensClosedEvent {
    val json: JSONObject
        @Throws(JSONException::class)
        get() {
            val jsonObject = JSONObject()
            jsonObject.put("status", "close")
            jsonObject.put("framework-version", "2.0.0.14")
            jsonObject.put("framework-build", "951")
            jsonObject.put("queue_count", TortavikLensHelper.uploadingProcessHelper.processDataList.size)
            jsonObject.put("session_scan_count", TortavikLensHelper.sessionScanCount)
            return jsonObject
        }
}
