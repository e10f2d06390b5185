// Stand-in for the Marketing Cloud SDK's push module (com.salesforce.marketingcloud, not served by any registry
// here): it keeps the configuration, the registration's tags, the push state and the in-app listener, and reports
// them through SFMCSdk.getSdkState(). Nothing is sent to a server.
package com.salesforce.marketingcloud

import android.app.PendingIntent
import android.content.Context
import android.util.Log
import com.salesforce.marketingcloud.messages.iam.InAppMessageManager
import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions

fun interface UrlHandler {
    fun handleUrl(context: Context, url: String, urlSource: String): PendingIntent?
}

fun interface MCLogListener {
    fun out(level: Int, tag: String, message: String, throwable: Throwable?)

    class AndroidLogListener : MCLogListener {
        override fun out(level: Int, tag: String, message: String, throwable: Throwable?) {
            Log.println(level, tag, message)
        }
    }
}

class MarketingCloudConfig(
    val applicationId: String,
    val accessToken: String,
    val marketingCloudServerUrl: String,
    val mid: String?,
    val delayRegistrationUntilContactKeyIsSet: Boolean,
    val notificationCustomizationOptions: NotificationCustomizationOptions?,
    val analyticsEnabled: Boolean,
    val piAnalyticsEnabled: Boolean,
    val urlHandler: UrlHandler?,
) {
    class Builder {
        private var applicationId = ""
        private var accessToken = ""
        private var serverUrl = ""
        private var mid: String? = null
        private var delayRegistration = false
        private var notificationOptions: NotificationCustomizationOptions? = null
        private var analytics = false
        private var piAnalytics = false
        private var urlHandler: UrlHandler? = null

        fun setApplicationId(value: String) = apply { applicationId = value }
        fun setAccessToken(value: String) = apply { accessToken = value }
        fun setMarketingCloudServerUrl(value: String) = apply { serverUrl = value }
        fun setMid(value: String) = apply { mid = value }
        fun setDelayRegistrationUntilContactKeyIsSet(value: Boolean) = apply { delayRegistration = value }
        fun setNotificationCustomizationOptions(value: NotificationCustomizationOptions) = apply { notificationOptions = value }
        fun setAnalyticsEnabled(value: Boolean) = apply { analytics = value }
        fun setPiAnalyticsEnabled(value: Boolean) = apply { piAnalytics = value }
        fun setUrlHandler(value: UrlHandler) = apply { urlHandler = value }

        fun build(context: Context) = MarketingCloudConfig(applicationId, accessToken, serverUrl, mid,
            delayRegistration, notificationOptions, analytics, piAnalytics, urlHandler)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

class RegistrationManager {
    val tags = sortedSetOf<String>()

    inner class Editor {
        private val added = mutableSetOf<String>()
        private val removed = mutableSetOf<String>()

        fun addTags(vararg values: String) = apply { added += values; removed -= values.toSet() }
        fun removeTags(vararg values: String) = apply { removed += values; added -= values.toSet() }

        /** The changes take effect here, not before. */
        fun commit(): Boolean {
            tags += added
            tags -= removed
            return true
        }
    }

    fun edit() = Editor()
}

class PushMessageManager {
    var isPushEnabled = true
        private set

    fun enablePush() {
        isPushEnabled = true
    }

    fun disablePush() {
        isPushEnabled = false
    }
}

class MarketingCloudSdk(val config: MarketingCloudConfig) {
    val inAppMessageManager = InAppMessageManager()
    val registrationManager = RegistrationManager()
    val pushMessageManager = PushMessageManager()

    companion object {
        var logLevel = Log.WARN
            private set
        var logListener: MCLogListener? = null
            private set

        @JvmStatic
        fun setLogLevel(level: Int) {
            logLevel = level
        }

        @JvmStatic
        fun setLogListener(listener: MCLogListener?) {
            logListener = listener
        }
    }
}
