// Stand-in for the Marketing Cloud SDK's entry point (com.salesforce.marketingcloud, not served by any registry
// here): configure answers through its callback (1: configured, -1: failed, as the SDK's statuses), requestSdk runs
// its block once the SDK is configured, and the identity and the push module's state are kept and reported by
// getSdkState().
package com.salesforce.marketingcloud.sfmcsdk

import android.app.Application
import android.webkit.URLUtil
import com.salesforce.marketingcloud.MarketingCloudConfig
import com.salesforce.marketingcloud.MarketingCloudSdk
import org.json.JSONArray
import org.json.JSONObject

class InitializationStatus(val status: Int)

class SFMCSdkModuleConfig {
    var pushModuleConfig: MarketingCloudConfig? = null

    companion object {
        @JvmStatic
        fun build(block: SFMCSdkModuleConfig.() -> Unit) = SFMCSdkModuleConfig().apply(block)
    }
}

class Identity {
    var profileId: String? = null
        private set
    val profileAttributes = sortedMapOf<String, String>()

    fun setProfileId(value: String) {
        profileId = value
    }

    fun setProfileAttribute(key: String, value: String) {
        profileAttributes[key] = value
    }

    fun clearProfileAttribute(key: String) {
        profileAttributes.remove(key)
    }
}

class SFMCSdk private constructor(private val push: MarketingCloudSdk) {
    val identity = Identity()

    fun mp(block: (MarketingCloudSdk) -> Unit) = block(push)

    fun getSdkState(): JSONObject = JSONObject()
        .put("config", JSONObject()
            .put("applicationId", push.config.applicationId)
            .put("marketingCloudServerUrl", push.config.marketingCloudServerUrl)
            .put("mid", push.config.mid)
            .put("delayRegistrationUntilContactKeyIsSet", push.config.delayRegistrationUntilContactKeyIsSet)
            .put("urlHandler", push.config.urlHandler?.javaClass?.name))
        .put("identity", JSONObject()
            .put("profileId", identity.profileId ?: JSONObject.NULL)
            .put("profileAttributes", JSONObject(identity.profileAttributes)))
        .put("push", JSONObject()
            .put("enabled", push.pushMessageManager.isPushEnabled)
            .put("tags", JSONArray(push.registrationManager.tags))
            .put("inAppMessageListener", push.inAppMessageManager.listener != null))

    companion object {
        private var instance: SFMCSdk? = null
        private val waiting = mutableListOf<(SFMCSdk) -> Unit>()

        /** Configured when the push module's config names an application, a token and a server URL. */
        @JvmStatic
        fun configure(application: Application, config: SFMCSdkModuleConfig, onInit: (InitializationStatus) -> Unit) {
            val push = config.pushModuleConfig
            if (push == null || push.applicationId.isEmpty() || push.accessToken.isEmpty() ||
                !URLUtil.isNetworkUrl(push.marketingCloudServerUrl)) {
                onInit(InitializationStatus(-1))
                return
            }
            val sdk = SFMCSdk(MarketingCloudSdk(push))
            instance = sdk
            onInit(InitializationStatus(1))
            val blocks = waiting.toList()
            waiting.clear()
            blocks.forEach { it(sdk) }
        }

        @JvmStatic
        fun requestSdk(block: (SFMCSdk) -> Unit) {
            val sdk = instance
            if (sdk == null) waiting += block else block(sdk)
        }
    }
}
