/*
 * Connects a Flutter method channel to the Marketing Cloud SDK on Android. onAttachedToEngine
 * registers this plugin as the handler and keeps the application context. onMethodCall then routes
 * each call by name to a private method, which reads its values from the argument map and answers
 * through handleSuccess or handleError. initializeSDK configures the SDK with the stored context,
 * so attachment must come first. The identity, tag and push methods reach the SDK through
 * SFMCSdk.requestSdk callbacks. mainActivityClassName is companion state that each initialization
 * call overwrites.
 */
package com.example.sfmc_manager

import android.app.Application
import android.content.Context
import androidx.annotation.NonNull

import com.fullstory.FS
import com.salesforce.marketingcloud.MCLogListener
import com.salesforce.marketingcloud.MarketingCloudConfig
import com.salesforce.marketingcloud.MarketingCloudSdk
import com.salesforce.marketingcloud.messages.iam.InAppMessage
import com.salesforce.marketingcloud.messages.iam.InAppMessageManager
import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdkModuleConfig

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * Flutter plugin that passes method-channel calls to the Marketing Cloud SDK. Replies are maps
 * with "success" and "msg", sent through result.success, except the platform error in addTag's
 * catch and notImplemented for an unknown method.
 */
class SfmcManagerPlugin : FlutterPlugin, MethodCallHandler {
    companion object {
        /**
         * Written by initializeSDK from the "className" argument. Being in the companion, it is
         * shared by every plugin instance, keeps the last value written, and stays empty until the
         * first initialization call that gets past the null-args check.
         */
        var mainActivityClassName: String = ""
    }
    private lateinit var channel : MethodChannel
    /**
     * Null until onAttachedToEngine runs. initializeSDK casts it to Application and to
     * MainApplication, so the app's application object must be a MainApplication.
     */
    private var applicationContext: Context? = null
    /**
     * These strings must match the Dart-side method names exactly, because onMethodCall compares
     * them with a plain when on call.method.
     */
    private val methodInitializeSFMC = "initializeSFMC"
    private val methodSetContactKey = "setContactKey"
    private val methodSetUserAttributes = "setUserAttributes"
    private val methodRemoveUserAttribute = "removeUserAttribute"
    private val methodSetPushEnabled = "setPushEnabled"
    private val methodAddTag = "addTag"
    private val methodRemoveTag = "removeTag"
    /**
     * Tag passed to every FS log call in this class.
     */
    val LOG_TAG = "SfmcManagerPlugin"
    override fun onAttachedToEngine(
        @NonNull flutterPluginBinding: FlutterPluginBinding
    ) {
        // The Dart side must open a channel with this same name, or its calls never reach this
        // handler.
        channel =
            MethodChannel(flutterPluginBinding.binaryMessenger, "com.melbedor.platform.mobile/sfmc_manager")
        channel.setMethodCallHandler(this)
        applicationContext = flutterPluginBinding.applicationContext
    }

    override fun onMethodCall(
        @NonNull call: MethodCall,
        @NonNull result: Result,
    ) {
        // The arguments are cast without a check, so a non-map argument throws here. An unknown
        // method name is answered as not implemented.
        val args: Map<String, Any?>? = call.arguments as Map<String, Any?>?
        when (call.method) {
            methodInitializeSFMC -> {
                initializeSDK(args, result)
            }

            methodSetContactKey -> {
                setContactKey(args, result)
            }

            methodSetUserAttributes -> {
                updateUserAttributes(args, result)
            }

            methodRemoveUserAttribute -> {
                removeAttributes(args, result)
            }

            methodAddTag -> {
                addTag(args, result)
            }

            methodRemoveTag -> {
                removeTag(args, result)
            }

            methodSetPushEnabled -> {
                setPushEnabled(args, result)
            }

            else -> result.notImplemented()
        }

    }
    // Function to initialize SFMC
    private fun initializeSDK(args: Map<String, Any?>?, result: Result) {
        // A null argument map stops initialization before anything is read, so
        // mainActivityClassName is left as it was.
        if(args == null){
            FS.log_e(LOG_TAG, "Marketing Cloud initialization failed.  Initialization parameters is missing")
            handleError("Initialization parameters is missing", result)
            return
        }
        // A missing key gives null through these nullable casts, but a value of another type
        // throws ClassCastException. className is cast to non-null String, so it must be present.
        val appId = args["appId"] as String?
        val accessToken = args["accessToken"] as String?
        val appEndpoint = args["appEndpoint"] as String?
        val mid = args["mid"] as String?
        val isDebugEnabled = args["isDebugEnabled"] as Boolean?
        val className = args["className"] as String
        // Class name for this activity
        mainActivityClassName = className
        // All four strings must be non-empty and the debug flag must be present. Otherwise nothing
        // is configured, a log line is written and the call is answered with a failure.
        if(appId.isNullOrEmpty() || accessToken.isNullOrEmpty() || appEndpoint.isNullOrEmpty() || mid.isNullOrEmpty() || isDebugEnabled == null){
            FS.log_e(LOG_TAG, "Marketing Cloud initialization failed. Invalid Initialization parameters")
            handleError("Invalid Initialization parameters", result)
            return
        }
        // True switches the SDK to verbose logging that goes to the Android log. False leaves the
        // SDK's own log settings untouched.
        if(isDebugEnabled){
            MarketingCloudSdk.setLogLevel(android.util.Log.VERBOSE)
            MarketingCloudSdk.setLogListener(MCLogListener.AndroidLogListener())
        }
        // The reply to Dart is not sent when configure returns; it is sent from the status lambda
        // after the config block.
        SFMCSdk.configure((applicationContext as Application), SFMCSdkModuleConfig.build {
            pushModuleConfig = MarketingCloudConfig.builder().apply {
                // Values come from your SDK Instance in Marketing Cloud Engagement
                setApplicationId(appId)
                setAccessToken(accessToken)
                // Tenant's Marketing Cloud base URI
                setMarketingCloudServerUrl(appEndpoint)

                // Optional values
                setMid(mid)
                // Registration is held back until a contact key is set, so setContactKey is the
                // call that lets it go ahead.
                setDelayRegistrationUntilContactKeyIsSet(true)
                setNotificationCustomizationOptions(
                    NotificationCustomizationOptions.create(
                        R.drawable.ic_notification
                    )
                )
                setAnalyticsEnabled(true)
                setPiAnalyticsEnabled(true)
                // The application object itself is passed as the URL handler, so it must implement
                // the handler type the builder expects.
                setUrlHandler((applicationContext as MainApplication))
            }.build(applicationContext as Application)
        }) { initStatus ->
            when (initStatus.status) {
                // Success
                1 -> {
                    // Only status 1 (reply success) and status -1 (reply failure) are matched by
                    // this when.
                    FS.log_i(LOG_TAG, "Marketing Cloud initialization successful.")
                    handleSuccess("Marketing Cloud initialization successful.", result)
                }
                // Failure
                -1 -> {
                    FS.log_e(
                        LOG_TAG,
                        "Marketing Cloud initialization failed."
                    )
                    handleError("Marketing Cloud initialization failed", result)
                }
            }
        }
        // Called right after configure, without waiting for its status callback. The listener is
        // attached inside the requestSdk callback.
        setInAppMessageListener()
    }

    // Sets in app message listener
    private fun setInAppMessageListener(){
        SFMCSdk.requestSdk { sdk ->
            sdk.mp {
                // The listener only logs show and close events by message id. Because
                // shouldShowMessage returns true, no in-app message is held back.
                it.inAppMessageManager.setInAppMessageListener(object : InAppMessageManager.EventListener {
                    override fun didShowMessage(message: InAppMessage) {
                        FS.log_v(LOG_TAG, "${message.id()} was displayed.")
                    }

                    override fun didCloseMessage(message: InAppMessage) {
                        FS.log_v(LOG_TAG, "${message.id()} was closed.")

                    }

                    /**
                     * Always displays the message.
                     */
                    override fun shouldShowMessage(message: InAppMessage): Boolean {
                        return true
                    }
                })
            }

            // Logs the SDK state at verbose level, passing 2 to toString, each time this callback
            // runs.
            FS.log_v(LOG_TAG, sdk.getSdkState().toString(2))
        }
    }



    // Function to set the contact key
    private fun setContactKey(args: Map<String, Any?>?, result: Result) {
        if(args == null){
            handleError("Arguments is null", result)
            return
        }
        // Only null is rejected; an empty profileId passes. The success reply is sent inside the
        // requestSdk callback, after setProfileId.
        val profileId = args["profileId"] as String?
        if (profileId != null) {
            SFMCSdk.requestSdk { sdk ->
                sdk.identity.setProfileId(profileId)
                handleSuccess("Contact key updated", result)
            }
        } else {
            handleError("Contact key is null", result)
        }
    }

    // Function to update the user attributes
    private fun updateUserAttributes(args: Map<String, Any?>?, result: Result) {
        if(args == null){
            handleError("Arguments is null", result)
            return
        }
        val firstName = args["firstName"] as String?
        val lastName = args["lastName"] as String?
        val email = args["email"] as String?
        if(firstName.isNullOrEmpty() || lastName.isNullOrEmpty() || email.isNullOrEmpty()){
            handleError("Arguments are missing", result)
            return
        }
        // Always true after the empty check above; it only repeats the null tests before the
        // values are passed on.
        if (firstName != null && lastName != null && email != null) {
            SFMCSdk.requestSdk { sdk ->
                with(sdk.identity) {
                    setProfileAttribute("First Name", firstName)
                    setProfileAttribute("Last Name", lastName)
                    setProfileAttribute("Email Address", email)
                }
            }
        }
        // Sent after requestSdk returns, outside its callback, unlike setContactKey, which replies
        // from inside the callback.
        handleSuccess("Profile Attributes updated", result)
    }

    // Function to remove the user attribute
    private fun removeAttributes(args: Map<String, Any?>?, result: Result) {
        if(args== null){
            handleError("Arguments is null", result)
            return
        }
        val attributeKey = args["key"] as String?
        if (attributeKey != null && attributeKey != "") {
            // The try wraps requestSdk and the success reply. A RuntimeException thrown there
            // turns its toString into the failure message.
            try {
                SFMCSdk.requestSdk { sdk ->
                    val identity = sdk.identity
                    identity.clearProfileAttribute(attributeKey)
                }
                handleSuccess("Attribute removed", result)
            } catch (e: RuntimeException) {
                handleError(e.toString(), result)
            }
        } else {
            handleError("Attribute Key is not valid", result)
        }
    }

    //  add the tag
    private fun addTag(args: Map<String, Any?>?, result: Result) {
        // No null check on args here: the ?. call yields null for a null map, which falls through
        // to "Tag is not valid".
        val tag = args?.get("tag") as String?
        if (tag != null && tag != "") {
            try {
                SFMCSdk.requestSdk { sdk ->
                    sdk.mp {
                        // Tag changes are staged on the editor and applied by commit. The success
                        // reply comes from inside the mp callback, after commit.
                        val editor = it.registrationManager.edit()
                        editor.addTags(tag)
                        editor.commit()
                        handleSuccess("Tag added", result)
                    }
                }
            } catch (e: RuntimeException) {
                // This is the only path here that uses result.error. The exception text is passed
                // as the error code, the message and the details.
                result.error(e.toString(), e.toString(), e.toString())
            }
        } else {
            handleError("Tag is not valid", result)
        }
    }

    //  remove the tag
    private fun removeTag(args: Map<String, Any?>?, result: Result) {

        // Same flow as addTag, except a caught RuntimeException is answered through handleError
        // with a success=false map.
        val tag = args?.get("tag") as String?
        if (tag != null && tag != "") {
            try {
                SFMCSdk.requestSdk { sdk ->
                    sdk.mp {
                        val editor = it.registrationManager.edit()
                        editor.removeTags(tag)
                        editor.commit()
                        handleSuccess("Tag removed", result)
                    }
                }
            } catch (e: RuntimeException) {
                handleError( e.toString(), result)
            }
        } else {
            handleError("Tag is not valid", result)
        }
    }

    //  enable and disable push notification
    private fun setPushEnabled(args: Map<String, Any?>?, result: Result) {
        if(args==null){
            handleError("Arguments is null", result)
            return
        }
        // isEnabled must be a non-null Boolean, or this cast throws. For example, true calls
        // enablePush and replies "Enabled the push notification".
        val enablePush = args["isEnabled"] as Boolean

        SFMCSdk.requestSdk { sdk ->
            sdk.mp {
                if (enablePush) {
                    it.pushMessageManager.enablePush()
                } else {
                    it.pushMessageManager.disablePush()
                }
            }
        }

        // The message is picked from the flag and sent right away, without waiting for the SDK
        // callback above.
        val msg = if(enablePush)  "Enabled the push notification" else "Disabled push notification"
        handleSuccess(msg, result)

    }



    // Function to detach the plugin from the Flutter engine
    override fun onDetachedFromEngine(
        @NonNull binding: FlutterPluginBinding
    ) {
        // Stops routing channel calls to this instance. applicationContext and
        // mainActivityClassName are left as they are.
        channel.setMethodCallHandler(null)
    }
    // Function to handle success response
    private fun handleSuccess(message: String, result: Result) {
        try {
            // The reply shape is always a two-key map, for example {"success": true, "msg": "Tag
            // added"}.
            result.success(mapOf("success" to true, "msg" to message))
        } catch (e: Exception) {
            // If sending the success map throws, the exception text is sent through handleError,
            // which calls result.success again with success=false.
            handleError(e.toString(),result)
        }
    }
    // Function to handle error response
    private fun handleError(message: String, result: Result) {
        try {
            result.success(mapOf("success" to false, "msg" to message))
        } catch (e: Exception) {
            // An exception from the failure reply is only logged, so the Dart caller gets no reply
            // for that call.
            FS.log_e(LOG_TAG,e.toString())
        }
    }
}
