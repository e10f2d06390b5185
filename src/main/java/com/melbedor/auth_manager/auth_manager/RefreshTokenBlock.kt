/*
 * Answers a Flutter token-refresh call by introspecting the access token of the default
 * credential. If the token is active, it sends back accessToken, refreshToken and active true
 * through handleSuccessResponse. If introspection returns an error or the token is inactive, it
 * passes the credential and the same result object to plugin.renewToken.
 */
package com.melbedor.auth_manager.auth_manager

import com.okta.authfoundation.client.OidcClientResult
import com.okta.authfoundation.credential.TokenType
import com.okta.authfoundationbootstrap.CredentialBootstrap
import io.flutter.plugin.common.MethodChannel

class RefreshTokenBlock(
    private val plugin: AuthManagerPlugin,
    private val flutterChannelResult: MethodChannel.Result,
) {
    suspend operator fun invoke() {
        val credential = CredentialBootstrap.defaultCredential()
        // Renew when introspection fails or the access token is no longer active
        val accessTokenIntrospect = credential.introspectToken(TokenType.ACCESS_TOKEN)
        when (accessTokenIntrospect) {
            is OidcClientResult.Error -> {
                plugin.renewToken(credential, flutterChannelResult)
            }
            is OidcClientResult.Success -> {
                val result = accessTokenIntrospect.result
                try {
                    if (result.active) {
                        // Reads the token again from defaultCredential instead of using the local
                        // credential; a null token gives empty strings for both values below.
                        val credentialToken = CredentialBootstrap.defaultCredential().token
                        val accessToken = credentialToken?.accessToken ?: ""
                        val refreshToken = credentialToken?.refreshToken ?: ""
                        val authResponse = mutableMapOf<String, Any>(
                            "accessToken" to accessToken,
                            "refreshToken" to refreshToken,
                            "active" to true,
                        )
                        plugin.handleSuccessResponse(authResponse, flutterChannelResult)
                    } else {
                        plugin.renewToken(credential, flutterChannelResult)
                    }
                } catch (e: Exception) {
                    // Only exceptions thrown in the Success branch reach here, including ones from
                    // handleSuccessResponse or renewToken.
                    plugin.handleError(e.toString(), flutterChannelResult)
                }
            }
        }
    }
}
