package com.melbedor.auth_manager.auth_manager

import com.okta.authfoundationbootstrap.CredentialBootstrap
import io.flutter.plugin.common.MethodChannel

internal suspend fun logOutAction(
    plugin: AuthManagerPlugin,
    flutterChannelResult: MethodChannel.Result,
) {
    try {
        // Tokens are revoked before the credential is deleted; an exception from either step is
        // passed to handleError, and only a finished logout is answered as success.
        CredentialBootstrap.defaultCredential().let { credential ->
            credential.revokeAllTokens()
            credential.delete()
        }
        flutterChannelResult.success(
            mapOf(
                "success" to true,
                "msg" to "Logout successfully"
            )
        )
    } catch (e: Exception) {
        plugin.handleError("$e", flutterChannelResult)
    }
}
