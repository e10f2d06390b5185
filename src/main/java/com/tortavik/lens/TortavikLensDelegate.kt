package com.tortavik.lens

import org.json.JSONObject

/**
 * Receives what Lens reports to the app, always on the main thread. Every payload carries a
 * "status"; errors carry an "error" text.
 */
interface TortavikLensDelegate {
    fun tortavikLensClose(json: JSONObject)
    fun tortavikLensSuccess(json: JSONObject)
    fun tortavikLensError(json: JSONObject)
    fun tortavikLensUpdate(json: JSONObject)
}
