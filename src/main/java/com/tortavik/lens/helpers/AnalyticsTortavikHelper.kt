/*
 * Builds a JSON analytics report from AnalyticsData and posts it to the analytics URL from
 * HeaderHelper, either through a Volley queue or through an HttpURLConnection wrapped by FullStory
 * and Firebase Performance instrumentation. Both senders return early with success while
 * Preferences reports a running test. Otherwise they first record the payload locally through
 * AnalyticsHelper.log and then send it. getJsonObject builds the payload that both senders share,
 * and checkSkipEmailNotifications sets the email-skip flag for a fixed set of test and bot
 * usernames.
 */
package com.tortavik.lens.helpers

import android.content.Context
import android.os.Build

import com.android.volley.DefaultRetryPolicy
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.appdynamics.eumagent.runtime.InstrumentationCallbacks
import com.fullstory.FS
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.tortavik.lens.helpers.preferences.Preferences

import java.io.IOException
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

import org.json.JSONObject

object AnalyticsTortavikHelper {
    private const val TAG = "AnalyticsHelper"

    private const val ANALYTICS_URL = "url"
    private const val ANALYTICS_NOTE = "note"
    private const val ANALYTICS_STATE = "state"
    private const val ANALYTICS_SECTION = "section"
    private const val ANALYTICS_RETRY = "retry"
    private const val ANALYTICS_AMAZON_MODE = "transfer_mode"
    private const val ANALYTICS_PACKAGE_PATH = "package_path"
    private const val ANALYTICS_STATUS = "status_code"
    private const val ANALYTICS_PLATFORM = "platform"
    private const val ANALYTICS_SKIP_EMAIL = "skip_sending_email"
    private const val ANALYTICS_POOL_ID = "pool_id"
    private const val ANALYTICS_REGION = "pool_region"
    private const val ANALYTICS_BUCKET_NAME = "bucket_name"
    private const val ANALYTICS_BUCKET_REGION = "bucket_region"
    private const val ANALYTICS_FOLDER = "folder"
    private const val ANALYTICS_ANDROID = "android"
    private const val ANALYTICS_UNIT_TEST_USERNAME = "partner-unit-test-android"
    private const val ANALYTICS_BOT_USERNAME = "botuser"
    private const val ANALYTICS_PARTNER_BOT_USERNAME = "partner-botuser-android"
    /**
     * Built from the application context, so the queue does not hold on to the Context of the
     * first caller.
     */
    private var requestQueue: RequestQueue? = null
    /**
     * HTTP request to the analytics endpoint using Volley
     */
    fun sendAnalytics(
        context: Context,
        data: AnalyticsData,
        callback: (Boolean) -> Unit,
    ) {
		// During tests no request is sent and nothing is logged, yet the callback receives true,
		// so callers go on as if the send worked.
		if (Preferences(context).isRunningTest) {
			callback.invoke(true)
			return
		}
        val jsonObject = getJsonObject(data)
        // Each report is also recorded as NOTIFICATION_INTERNAL_ERROR, with the whole JSON payload
        // as its value; log lowercases that value before broadcasting it.
        AnalyticsHelper.log(
            AnalyticsEvent.NOTIFICATION_INTERNAL_ERROR,
            context,
            AnalyticsParams.VALUE,
            jsonObject.toString()
        )
        // The RequestQueue is made on the first send and serves every later one.
        val queue = requestQueue ?: Volley.newRequestQueue(context.applicationContext).also { requestQueue = it }
        val url = HeaderHelper.getAnalyticsUrl(TortavikLensHelper.getSettings())
        // The empty object body overrides nothing, so the request behaves exactly as
        // AnalyticsJsonRequest does with this payload, URL and pair of listeners.
        val request = object :
            AnalyticsJsonRequest(
                jsonObject,
                url,
                com.android.volley.Response.Listener { response ->
                    LogHelper.d(TAG, "Analytics Response: $response")
                    ExportLogsHelper.appendLog("Analytics Response: $response", context)
                    // Any response that reaches this listener counts as success; its content is
                    // only logged, never checked.
                    callback.invoke(true)
                },
                com.android.volley.Response.ErrorListener { volleyError ->
                    val errorMessage = "Request error: " + VolleyHelper.getResponseStatusCode(volleyError)
                    val errorDescription = VolleyHelper.getServerErrorDescription(volleyError)
                    LogHelper.d(TAG, "Analytics volleyError $errorMessage  $errorDescription")
                    ExportLogsHelper.appendLog("Analytics $errorMessage  $errorDescription", context)
                    callback.invoke(false)
                }
            ) {

        }
        // Each attempt may wait 150000 ms (150 s). Volley's default retry count and backoff
        // multiplier decide how many more attempts follow and how long each one may wait, and this
        // sets how long the callback can take.
        request.retryPolicy = DefaultRetryPolicy(
            150000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        // Add the request to the RequestQueue.
        queue.add(request)
    }

    /**
     * HTTP request to the analytics endpoint using HttpURLConnection
     */
    fun sendAnalyticsWithUrlConnection(
        context: Context,
        data: AnalyticsData,
        callback: (Boolean) -> Unit,
    ) {
		if (Preferences(context).isRunningTest) {
			callback.invoke(true)
			return
		}
        val jsonObject = getJsonObject(data)
        AnalyticsHelper.log(
            AnalyticsEvent.NOTIFICATION_INTERNAL_ERROR,
            context,
            AnalyticsParams.VALUE,
            jsonObject.toString()
        )
        // The URL and the connection are created on the caller's thread, so a malformed URL or a
        // failure in openConnection is thrown to the caller and never reaches the callback.
        val url = URL(HeaderHelper.getAnalyticsUrl(TortavikLensHelper.getSettings()))
        val connection = FS.urlconnection_wrapInstance(url.openConnection())
        val instrumentedConnection =
            FirebasePerfUrlConnection.instrument(connection) as HttpURLConnection
        // A new single-thread executor is made for each call; the shutdown below still lets the
        // queued task run to the end, after which the thread stops.
        val executor = Executors.newSingleThreadExecutor()
        // An IOException while connecting or waiting for the answer is reported to the callback
        // as false.
        executor.execute {
            // Method and headers must be set before outputStream is opened, because
            // HttpURLConnection rejects changes once it has connected.
            instrumentedConnection.requestMethod = "POST"
            instrumentedConnection.doOutput = true
            instrumentedConnection.setRequestProperty("CLIENT-ID", HeaderHelper.getClientId())
            instrumentedConnection.setRequestProperty(
                "AUTHORIZATION",
                HeaderHelper.getHeaderForUser()
            )
            instrumentedConnection.setRequestProperty("User-Agent", HeaderHelper.getUserAgent())

            instrumentedConnection.setRequestProperty("Content-Type", "application/json")

            // The instrumentation hears that the request is about to go, then that it was sent
            // once the output stream opens, or else that a network error happened, along with the
            // exception.
            InstrumentationCallbacks.requestAboutToBeSent(instrumentedConnection)
            val outputStream: OutputStream = try {
                instrumentedConnection.outputStream.also {
                    InstrumentationCallbacks.requestSent(instrumentedConnection)
                }
            } catch (e: IOException) {
                InstrumentationCallbacks.networkError(instrumentedConnection, e)
                callback.invoke(false)
                return@execute
            }
            // With no charset given, OutputStreamWriter uses the platform default, which is UTF-8
            // on Android; use closes the writer and with it the request body before the response
            // is read.
            OutputStreamWriter(outputStream).use {
                it.write(jsonObject.toString())
                it.flush()
            }

            // The request is announced again before the response is read, and requestHarvestable
            // follows once a status code arrives.
            InstrumentationCallbacks.requestAboutToBeSent(instrumentedConnection)
            val responseCode = try {
                instrumentedConnection.responseCode.also {
                    InstrumentationCallbacks.requestHarvestable(instrumentedConnection)
                }
            } catch (e: IOException) {
                InstrumentationCallbacks.networkError(instrumentedConnection, e)
                callback.invoke(false)
                return@execute
            }
            instrumentedConnection.disconnect()
            // Only status 200 counts as success, so any other code, including other 2xx codes,
            // reports false; the response body is never read.
            callback.invoke(responseCode == HttpURLConnection.HTTP_OK)
        }
        executor.shutdown()
    }

    /**
     * The payload always has url, note, state, section, status_code, platform and
     * skip_sending_email, and has retry, transfer_mode and package_path only when their values are
     * non-null. For example, a username of "botuser" sets skip_sending_email to "1" even when
     * data.skipSendingEmail is false.
     */
    private fun getJsonObject(data: AnalyticsData): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put(ANALYTICS_URL, data.url)
        jsonObject.put(ANALYTICS_NOTE, data.note)
        jsonObject.put(ANALYTICS_STATE, data.state)
        jsonObject.put(ANALYTICS_SECTION, data.section)
        jsonObject.put(ANALYTICS_STATUS, data.statusCode)
        jsonObject.put(ANALYTICS_PLATFORM, ANALYTICS_ANDROID)
        jsonObject.put(
            ANALYTICS_SKIP_EMAIL,
            if (data.skipSendingEmail || checkSkipEmailNotifications(HeaderHelper.getUsername())) "1" else "0"
        )
        data.retry?.let {
            jsonObject.put(ANALYTICS_RETRY, it)
        }
        data.amazonMode?.let {
            jsonObject.put(ANALYTICS_AMAZON_MODE, it)
        }
        data.packageId?.let {
            jsonObject.put(ANALYTICS_PACKAGE_PATH, it)
        }
        // Every lookup runs before any put. A null poolRegion or bucketRegion (through !!) or an
        // exception from RegionHelper is therefore only logged, and all five region fields are
        // left out of the payload.
        data.tortavikLensRegion?.let { tortavikLensRegion ->
            try {
                // The pool region is stored by its name, while the bucket region is stored as the
                // value RegionHelper returns.
                val region = RegionHelper.getRegion(tortavikLensRegion.poolRegion!!).name
                val poolId = tortavikLensRegion.poolId
                val bucketName = tortavikLensRegion.bucket
                val bucketRegion = RegionHelper.getRegion(tortavikLensRegion.bucketRegion!!)
                val folder = tortavikLensRegion.folder

                jsonObject.put(ANALYTICS_REGION, region)
                jsonObject.put(ANALYTICS_POOL_ID, poolId)
                // toString turns a null bucket or folder into the text "null", so the key is still
                // written.
                jsonObject.put(ANALYTICS_BUCKET_NAME, bucketName.toString())
                jsonObject.put(ANALYTICS_BUCKET_REGION, bucketRegion)
                jsonObject.put(ANALYTICS_FOLDER, folder.toString())
            } catch (e: Exception) {
                LogHelper.d(TAG, "notifySlack tortavikLensRegion exception ${e.message}")
            }
        }
        return jsonObject
    }

    /**
     * Android info
     */
    fun getAndroidInfo(): String {
        val apiLevel = Build.VERSION.SDK_INT
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // The SDK version and build number are fixed in the string; only the API level,
        // manufacturer and model come from the device.
        return "Tortavik Lens SDK 2.0.0.14 (951) API Level: [$apiLevel]  Manufacturer: [$manufacturer]  Model: [$model]"
    }

    /**
     * Don't send notifications for test users, e.g "partner-unit-test-android"
     */
    private fun checkSkipEmailNotifications(username: String): Boolean {
        // Only exact, case-sensitive matches with these three usernames skip the email; any other
        // name, the empty one included, returns false.
        if (username == ANALYTICS_UNIT_TEST_USERNAME) return true
        if (username == ANALYTICS_BOT_USERNAME) return true
        if (username == ANALYTICS_PARTNER_BOT_USERNAME) return true
        return false
    }
}
