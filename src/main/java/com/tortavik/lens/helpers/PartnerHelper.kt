package com.tortavik.lens.helpers

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import java.io.IOException
import kotlin.concurrent.thread

object PartnerHelper {
    /**
     * A partner account (HeaderHelper.isPartner) has its client id validated by the Lens server; other
     * accounts pass. [callback] hears the verdict with [activity], on the main thread.
     */
    fun validateClientId(
        activity: FragmentActivity,
        context: Context,
        isPartner: Boolean,
        callback: (FragmentActivity, Boolean) -> Unit
    ) {
        if (!isPartner) {
            callback(activity, true)
            return
        }
        thread {
            val valid = try {
                HeaderHelper.request("POST", "/clients/validate", ByteArray(0), "application/json")
                true
            } catch (e: IOException) {
                ExportLogsHelper.appendLog("Partner client id refused: ${e.message}", context)
                false
            }
            Handler(Looper.getMainLooper()).post { callback(activity, valid) }
        }
    }
}
