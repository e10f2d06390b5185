package com.tortavik.lens.helpers.extensions

import androidx.fragment.app.Fragment
import com.fullstory.FS
import com.tortavik.lens.helpers.TortavikLensSettings
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Extension method to check is [JSONObject] contains key and then call block method
 * or if there are no such key just skip it
 *
 * Additional info:
 * @param key [Keys]
 * @param block [(JSONArray) -> Unit]
 */
fun JSONObject.doIfHasArray(key: TortavikLensSettings.Keys, block: (JSONArray) -> Unit) {
    // key.value wins. key.snakeValue is read only when key.value is absent, so if both are present
    // the snake_case entry is ignored. A value of the wrong type throws, is logged, and block is
    // not called.
    try {
        if (this.has(key.value)) {
            block(this.getJSONArray(key.value))
        } else if (this.has(key.snakeValue)) {
            block(this.getJSONArray(key.snakeValue))
        }
    } catch (e: Exception) {
        // Callers cannot tell a rejected value from a missing key; both leave block uncalled.
        FS.log_d("JsonExt", "doIfHasArray(): ${e.message}")
    }
}

/**
 * Extension method to check is [JSONObject] contains key and then call block method
 * or if there are no such key just skip it
 *
 * Example:
 * settings.doIfHasString(Keys.SUBMIT_TITLE) {
 *      reportText = it.parseText()
 * }
 *
 * Additional info:
 * @param key [Keys]
 * @param block [(String) -> Unit]
 */
fun JSONObject.doIfHasString(key: TortavikLensSettings.Keys, block: (String) -> Unit) {
    // The catch also swallows exceptions thrown by block itself, so a failing block only logs.
    try {
        if (this.has(key.value)) {
            // getString coerces non-string values, so 5 arrives as "5".
            block(this.getString(key.value))
        } else if (this.has(key.snakeValue)) {
            block(this.getString(key.snakeValue))
        }
    } catch (e: Exception) {
        FS.log_d("JsonExt", "doIfHasString(): ${e.message}")
    }
}

/**
 * Extension method to check is [JSONObject] contains key and then call block method
 * or if there are no such key just skip it
 *
 * Example:
 * settings.doIfHasBoolean(Keys.ZOOM_ENABLED) {
 *      zoomEnabled = it
 * }
 *
 * Additional info:
 * @param key [Keys]
 * @param block [(Boolean) -> Unit]
 */
fun JSONObject.doIfHasBoolean(key: TortavikLensSettings.Keys, block: (Boolean) -> Unit) {
    try {
        when {
            this.has(key.value) -> {
                // getBoolean also accepts the strings "true" and "false".
                block(this.getBoolean(key.value))
            }
            this.has(key.snakeValue) -> {
                block(this.getBoolean(key.snakeValue))
            }
        }
    } catch (e: Exception) {
        FS.log_d("JsonExt", "doIfHasBoolean(): ${e.message}")
    }
}

/**
 * Extension method to check is [JSONObject] contains key and then call block method
 * or if there are no such key just skip it
 *
 * Example:
 * settings.doIfHasInt(Keys.DOCUMENT_THRESHOLD_DURATION) {
 *      documentThresholdDuration = it.toLong()
 * }
 *
 * Additional info:
 * @param key [Keys]
 * @param block [(Int) -> Unit]
 */
fun JSONObject.doIfHasInt(key: TortavikLensSettings.Keys, block: (Int) -> Unit) {
    try {
        when {
            this.has(key.value) -> {
                // getInt coerces numbers and numeric strings, so 2.7 arrives as 2.
                block(this.getInt(key.value))
            }
            this.has(key.snakeValue) -> {
                block(this.getInt(key.snakeValue))
            }
        }
    } catch (e: Exception) {
        FS.log_d("JsonExt", "doIfHasInt(): ${e.message}")
    }
}

/**
 * Extension method to check is [JSONObject] contains key and then call block method
 * or if there are no such key just skip it
 *
 * Example:
 * settings.doIfHasDouble(Keys.DOCUMENT_THRESHOLD_SKEW) {
 *      documentThresholdSkew = it.toFloat()
 * }
 *
 * Additional info:
 * @param key [Keys]
 * @param block [(Double) -> Unit]
 */
fun JSONObject.doIfHasDouble(key: TortavikLensSettings.Keys, block: (Double) -> Unit) {
    try {
        when {
            this.has(key.value) -> {
                block(this.getDouble(key.value))
            }
            this.has(key.snakeValue) -> {
                block(this.getDouble(key.snakeValue))
            }
        }
    } catch (e: Exception) {
        FS.log_d("JsonExt", "doIfHasDouble(): ${e.message}")
    }
}

/**
 * Extension method to check is [JSONObject] contains key and then call block method
 * or if there are no such key just skip it
 *
 * Example:
 * settings.doIfHasFragment(Keys.INSTRUCTION_FRAGMENT) {
 *      var reportFragment = it
 * }
 *
 * Additional info:
 * @param key [Keys]
 * @param block [(Fragment) -> Unit]
 */
@Throws(JSONException::class)
fun JSONObject.doIfHasFragment(key: TortavikLensSettings.Keys, block: (Fragment) -> Unit) {
    // Unlike the other helpers, this has no catch. A value under key.value that is not a Fragment
    // is skipped without trying key.snakeValue.
    when {
        this.has(key.value) -> {
            (this[key.value] as? Fragment)
                ?.let(block)
        }
        this.has(key.snakeValue) -> {
            (this[key.snakeValue] as? Fragment)
                ?.let(block)
        }
    }
}
