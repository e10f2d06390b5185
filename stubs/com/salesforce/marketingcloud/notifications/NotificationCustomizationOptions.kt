// Stand-in for the Marketing Cloud SDK's notification options (com.salesforce.marketingcloud, not served here).
package com.salesforce.marketingcloud.notifications

import androidx.annotation.DrawableRes

class NotificationCustomizationOptions private constructor(@DrawableRes val smallIconResId: Int) {
    companion object {
        @JvmStatic
        fun create(@DrawableRes smallIconResId: Int) = NotificationCustomizationOptions(smallIconResId)
    }
}
