package com.melbedor.auth_manager.auth_manager

import com.okta.authfoundationbootstrap.CredentialBootstrap
import io.flutter.plugin.common.MethodChannel

internal suspend fun logOutAction(
    plugin: AuthManagerPlugin,
    flutterChannelResult: MethodChannel.Result,
) {
    try {
        // Tokens are revoked before the credential is deleted; an exception from either step is
        // passed to handleError.
        CredentialBootstrap.defaultCredential().let { credential ->
            credential.revokeAllTokens()
            credential.delete()
        }
    } catch (e: Exception) {
        plugin.handleError("$e", flutterChannelResult)
    } finally {
        flutterChannelResult.success(
            mapOf(
                "success" to true,
                "msg" to "Logout successfully"
            )
        )
    }
}
