// Stand-in for the Marketing Cloud SDK's in-app messages (com.salesforce.marketingcloud, not served here): the
// listener is kept; no message arrives from a server.
package com.salesforce.marketingcloud.messages.iam

class InAppMessage(private val id: String) {
    fun id() = id
}

class InAppMessageManager {
    interface EventListener {
        fun didShowMessage(message: InAppMessage)
        fun didCloseMessage(message: InAppMessage)
        fun shouldShowMessage(message: InAppMessage): Boolean
    }

    var listener: EventListener? = null
        private set

    fun setInAppMessageListener(value: EventListener?) {
        listener = value
    }
}
