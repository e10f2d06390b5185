/*
 * Converts a JSONObject into a Kotlin map recursively; arrays become lists by re-wrapping them as
 * index-keyed objects, and JSONObject.NULL becomes null.
 */
package com.tortavik.flutter

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith {
    when (val value = this[it])
    {
        is JSONArray ->
        {
            val map = (0 until value.length()).associate { Pair(it.toString(), value[it]) }
            JSONObject(map).toMap().values.toList()
        }
        is JSONObject -> value.toMap()
        JSONObject.NULL -> null
        else -> value
    }
}
