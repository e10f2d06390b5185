package com.tortavik.lens.helpers

/**
 * Who the app is to the Lens server: [url] is the server's address, [apiKey] and [clientId] go in
 * every request's headers (HeaderHelper). Open, so other sources of credentials can extend it.
 */
open class TortavikLensCredentials {
    var apiKey: String = ""
    var clientId: String = ""
    var url: String = ""
    var username: String = ""
}
