package com.tortavik.lens.helpers

import org.json.JSONObject

/** Hears the Lens server's answer to a notification sent by NotifyServerHelper. */
interface UploadDocumentListener {
    fun onSuccessNotifyServer(response: JSONObject)
}
