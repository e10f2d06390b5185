package com.tortavik.lens.helpers

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * What every request to the Lens server carries: CLIENT-ID and AUTHORIZATION from the configured
 * credentials. [request] sends one to a path under the credentials' url.
 */
object HeaderHelper {
    fun getUsername(): String = TortavikLensHelper.credentials.username

    fun getClientId(): String = TortavikLensHelper.credentials.clientId

    fun getHeaderForUser(): String = TortavikLensHelper.credentials.apiKey

    /** Partner accounts are the ones whose user name starts with "partner-". */
    fun isPartner(): Boolean = getUsername().startsWith("partner-")

    /** Sends [body] and returns the answer's text; a refused or failed request throws IOException. */
    @Throws(IOException::class)
    fun request(method: String, path: String, body: ByteArray, contentType: String): String {
        val connection = URL(TortavikLensHelper.credentials.url.trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.doOutput = true
            connection.connectTimeout = 15000
            connection.readTimeout = 60000
            connection.setRequestProperty("CLIENT-ID", getClientId())
            connection.setRequestProperty("AUTHORIZATION", getHeaderForUser())
            connection.setRequestProperty("Content-Type", contentType)
            connection.outputStream.use { it.write(body) }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val answer = stream?.use { String(it.readBytes()) }.orEmpty()
            if (code !in 200..299) throw IOException("HTTP $code $answer".trim())
            return answer
        } finally {
            connection.disconnect()
        }
    }
}
