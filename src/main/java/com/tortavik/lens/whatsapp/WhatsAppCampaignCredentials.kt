package com.tortavik.lens.whatsapp

import android.net.Uri
import com.tortavik.lens.helpers.TortavikLensCredentials

/**
 * The Lens credentials a campaign link carries in its query: apiKey, clientId, url (the Lens
 * server) and username, e.g. https://lens.example/campaign?apiKey=K&clientId=C&url=https://lens.example&username=U
 */
class WhatsAppCampaignCredentials(data: Uri?) : TortavikLensCredentials() {
    init {
        if (data?.isHierarchical == true) {
            apiKey = data.getQueryParameter("apiKey").orEmpty()
            clientId = data.getQueryParameter("clientId").orEmpty()
            url = data.getQueryParameter("url").orEmpty()
            username = data.getQueryParameter("username").orEmpty()
        }
    }

    /** A key, a client id and an http(s) server address are all there. */
    val isValid: Boolean
        get() = apiKey.isNotBlank() && clientId.isNotBlank() &&
            Uri.parse(url).let { it.scheme in setOf("http", "https") && !it.host.isNullOrBlank() }

    override fun toString(): String = "WhatsAppCampaignCredentials(clientId=$clientId, url=$url, username=$username)"
}
