package com.tortavik.lens.helpers

import android.content.Context
import androidx.fragment.app.FragmentActivity

object PartnerHelper {
    /**
     * A partner account (HeaderHelper.isPartner) must come with a client id of its own; other accounts
     * pass. [callback] hears the verdict with [activity].
     */
    fun validateClientId(
        activity: FragmentActivity,
        context: Context,
        isPartner: Boolean,
        callback: (FragmentActivity, Boolean) -> Unit
    ) {
        val valid = !isPartner || HeaderHelper.getClientId().isNotBlank()
        if (!valid) ExportLogsHelper.appendLog("Partner account without a client id", context)
        callback(activity, valid)
    }
}
