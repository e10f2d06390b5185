/*
 * Exchanges a session token for OIDC tokens through a session token flow and answers Flutter
 * through the given channel result. The default credential is loaded only after the flow succeeds,
 * and a failed flow passes its exception text to the plugin's error handler.
 */
package com.melbedor.auth_manager.auth_manager

import com.okta.authfoundation.client.OidcClientResult
import com.okta.authfoundation.credential.Credential
import com.okta.authfoundationbootstrap.CredentialBootstrap
import com.okta.oauth2.SessionTokenFlow.Companion.createSessionTokenFlow
import io.flutter.plugin.common.MethodChannel

internal suspend fun completeLoginWithSessionTokenAction(
    sessionToken: String,
    redirectUrl: String,
    plugin: AuthManagerPlugin,
    flutterChannelResult: MethodChannel.Result
) {
    val sessionTokenFlow = CredentialBootstrap.oidcClient.createSessionTokenFlow()
    when (val sessionTokenFlowResult = sessionTokenFlow.start(sessionToken, redirectUrl)) {
        is OidcClientResult.Success -> {
            val credential: Credential = CredentialBootstrap.defaultCredential()
            // Storing comes before the access token check, so a result with an empty access token
            // is still stored in the credential even though Flutter receives an error.
            credential.storeToken(token = sessionTokenFlowResult.result)
            if (sessionTokenFlowResult.result.accessToken.isEmpty()) {
                plugin.handleError("missing access token", flutterChannelResult)
            } else {
                plugin.handleTokenResponse(sessionTokenFlowResult.result, flutterChannelResult)
            }
        }

        is OidcClientResult.Error -> {
            plugin.handleError("${sessionTokenFlowResult.exception}", flutterChannelResult)
        }
    }
}
