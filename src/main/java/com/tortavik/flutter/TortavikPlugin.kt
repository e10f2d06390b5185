/*
 * Bridges Dart and the Tortavik Lens SDK. Calls on the "tortavik" method channel are routed by
 * onMethodCall to SDK calls, and each call gets exactly one reply. SDK delegate callbacks travel
 * back over that same channel as maps built by toMap. Analytics broadcasts are read by a
 * LensAnalyticsReceiver and pushed to Dart over the "lens_analytics_events" event channel;
 * onListen and onCancel keep its sink current. onAttachedToEngine must run before any call, and
 * initLens also needs onAttachedToActivity, because both read lateinit fields.
 */
package com.tortavik.flutter

import android.app.Activity
import android.content.Context
import android.content.IntentFilter
import com.tortavik.lens.TortavikLens
import com.tortavik.lens.TortavikLensDelegate
import com.tortavik.lens.helpers.TortavikLensCredentials
import com.tortavik.lens.helpers.TortavikLensSettings
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import org.json.JSONException
import org.json.JSONObject

/** TortavikPlugin */
class TortavikPlugin : FlutterPlugin, MethodCallHandler, ActivityAware, EventChannel.StreamHandler {
    /// The MethodChannel that will enable communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel
    /**
     * Set only in onAttachedToActivity; initLens reads it, so initLens before that attach throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: Activity
    /**
     * Application context from the engine binding, used to register and unregister the analytics
     * receiver.
     */
    private lateinit var context: Context

    // Analytics EventChannel
    private var analyticsEventSink: EventChannel.EventSink? = null
    /**
     * Its stream handler is this plugin, so Dart listen and cancel events arrive at onListen and
     * onCancel.
     */
    private var analyticsEventChannel: EventChannel? = null
    /**
     * At most one receiver is registered at a time; observeAnalyticsEvents and
     * onDetachedFromEngine unregister it before dropping it.
     */
    private var analyticsReceiver: LensAnalyticsReceiver? = null

    /**
     * Helpers that take result reply themselves, possibly with an error; for the others the branch
     * replies success after the helper returns.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "initLens" -> {
                initLens(
                    call.argument("credentials"),
                    call.argument("settings"),
                    result
                )
            }
            "setDelegate" -> {
                setDelegate()
                result.success(null)
            }
            "showCamera" -> {
                showCamera()
                result.success(null)
            }
            "retryPackage" -> {
                retryPackage(call.argument("packageID"), result)
            }
            "retryAllPackages" -> {
                retryAllPackages()
                result.success(null)
            }
            "discardPackage" -> {
                discardPackage(call.argument("packageID"), result)
            }
            "discardAllPackages" -> {
                discardAllPackages()
                result.success(null)
            }
            "shareOCRFeedback" -> {
                shareOCRFeedback()
                result.success(null)
            }
            "observeAnalyticsEvents" -> {
                observeAnalyticsEvents()
                result.success(null)
            }
            else -> {
                // Any method name not listed here tells Dart the method is not implemented.
                result.notImplemented()
            }
        }
    }

    private fun initLens(rawCredentials: Map<String, String>?, rawSettings: Map<String, Any>?, result: Result) {
        // Both maps must be present; if either is missing, nothing is configured and Dart gets
        // lensInitError.
        if (rawCredentials != null && rawSettings != null) {
            val credentials = TortavikLensCredentials()
            // A missing key gives a null value, and null.toString() is the text "null", so
            // credentials are never null but may hold "null".
            credentials.apiKey = rawCredentials["apiKey"].toString()
            credentials.clientId = rawCredentials["clientId"].toString()
            credentials.url = rawCredentials["url"].toString()
            credentials.username = rawCredentials["userName"].toString()

            // Falls back to default settings if the given ones cannot be parsed
            var settings = TortavikLensSettings()
            // Parsing happens only after the credentials are built, so a settings failure never
            // blocks configure.
            try {
                // A JSONException is reported to Dart as tortavikLensError, but configuration still
                // goes ahead with the default settings.
                settings = TortavikLensSettings().initWithJsonObject(JSONObject(rawSettings))
            } catch (e: JSONException) {
                val errorAsJSONObject = JSONObject()
                errorAsJSONObject.put("status", "error")
                errorAsJSONObject.put("error", e.message)
                channel.invokeMethod("tortavikLensError", errorAsJSONObject.toMap())
            }

            // Configures the SDK with the host activity's Application rather than the activity
            // itself.
            TortavikLens.configure(activity.application, credentials, settings)
            result.success(null)
        } else {
            result.error("lensInitError",
                    "Unable to find arguments",
                    "Credentials and settings must be sent to initialize the Lens SDK")
        }
    }

    private fun setDelegate() {
        // Each call installs a fresh delegate object; each callback forwards the SDK's JSON to
        // Dart under the same method name.
        TortavikLens.setDelegate(object : TortavikLensDelegate {
            override fun tortavikLensClose(json: JSONObject) {
                channel.invokeMethod("tortavikLensClose", json.toMap())
            }

            override fun tortavikLensSuccess(json: JSONObject) {
                channel.invokeMethod("tortavikLensSuccess", json.toMap())
            }

            override fun tortavikLensError(json: JSONObject) {
                channel.invokeMethod("tortavikLensError", json.toMap())
            }

            override fun tortavikLensUpdate(json: JSONObject) {
                channel.invokeMethod("tortavikLensUpdate", json.toMap())
            }
        })
    }

    private fun showCamera() {
        TortavikLens.showCamera()
    }

    private fun retryPackage(packageID: String?, result: Result) {
        // Both a null and an empty ID fail this check, so TortavikLens.retryUpload only ever
        // receives a non-empty ID.
        if (packageID?.isNotEmpty() == true) {
            TortavikLens.retryUpload(packageID)
            result.success(null)
        } else {
            result.error("retryPackageError",
                    "Unable to find arguments",
                    "Package ID must be sent to retry the upload")
        }
    }

    private fun retryAllPackages() {
        TortavikLens.retryAll()
    }

    private fun shareOCRFeedback() {
        TortavikLens.shareOCRFeedback()
    }

    private fun discardPackage(packageID: String?, result: Result) {
        // Same guard as retryPackage: a null or "" ID is answered with discardPackageError and
        // nothing is discarded.
        if (packageID?.isNotEmpty() == true) {
            TortavikLens.discardUpload(packageID)
            result.success(null)
        } else {
            result.error("discardPackageError",
                    "Unable to find arguments",
                    "Package ID must be sent to discard the upload")
        }
    }

    private fun discardAllPackages() {
        TortavikLens.discardAll()
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The channel name must match the one used on the Dart side.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "tortavik")
        channel.setMethodCallHandler(this)

        // Taken from the engine binding, so it is available before any activity attaches.
        context = flutterPluginBinding.applicationContext

        // Setup analytics EventChannel
        analyticsEventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "lens_analytics_events")
        // From here on, Dart subscriptions reach onListen and onCancel.
        analyticsEventChannel?.setStreamHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Afterwards Dart calls no longer reach this plugin.
        channel.setMethodCallHandler(null)
        // Only unregisters if observeAnalyticsEvents registered a receiver; otherwise nothing
        // happens.
        analyticsReceiver?.run {
            context.unregisterReceiver(this)
            analyticsReceiver = null
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // Replaced on each attach; initLens always reads the latest activity.
        activity = binding.activity
    }

    private fun observeAnalyticsEvents() {
        // Calling observeAnalyticsEvents twice swaps the old receiver for a new one, so each
        // broadcast is delivered once, not twice.
        analyticsReceiver?.run {
            context.unregisterReceiver(this)
            analyticsReceiver = null
        }

        // The current sink is handed over now; onListen and onCancel keep the receiver's sink up to
        // date, so Dart may start listening before or after this call.
        analyticsReceiver = LensAnalyticsReceiver(analyticsEventSink).also {
            val filter = IntentFilter("com.tortavik.lens.TortavikLensAnalyticsEvent")
            // Not exported, so broadcasts from other apps are not delivered to this receiver.
            context.registerReceiver(it, filter, Context.RECEIVER_NOT_EXPORTED)
        }
    }

    //region StreamHandler
    override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink) {
        // Stored for receivers created later and pushed into any current receiver.
        analyticsEventSink = eventSink
        analyticsReceiver?.eventSink = eventSink
    }

    override fun onCancel(arguments: Any?) {
        // With the sink null, the receiver still builds events but drops them until Dart listens
        // again.
        analyticsEventSink = null
        analyticsReceiver?.eventSink = null
    }
    //endregion

    // These callbacks are not used

    override fun onDetachedFromActivityForConfigChanges() {}

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {}

    override fun onDetachedFromActivity() {}
}
