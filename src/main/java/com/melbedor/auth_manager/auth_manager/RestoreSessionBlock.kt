/*
 * Restores a session from the stored default credential: a token with a non-empty access token
 * goes to handleTokenResponse, while a null token or an empty access token is reported through
 * handleError.
 */
package com.melbedor.auth_manager.auth_manager

import com.okta.authfoundationbootstrap.CredentialBootstrap
import io.flutter.plugin.common.MethodChannel

class RestoreSessionBlock(
    private val plugin: AuthManagerPlugin,
    private val result: MethodChannel.Result,
) {
    suspend operator fun invoke() {
        val token = CredentialBootstrap.defaultCredential().token
        if (token != null && token.accessToken.isNotEmpty()) {
            plugin.handleTokenResponse(token, result)
        } else {
            try {
                plugin.handleError("missing access token", result)
            } catch (e: Exception) {
                plugin.handleError(e.toString(), result)
            }
        }
    }
}
