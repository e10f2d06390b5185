/*
 * Requests user info claims for the default credential and answers Flutter once: a map of claim
 * strings on success, or the exception text through the plugin's error handler on failure. The map
 * is built only on the success branch, so nothing is sent before the request finishes.
 */
package com.melbedor.auth_manager.auth_manager

import com.okta.authfoundation.claims.email
import com.okta.authfoundation.claims.familyName
import com.okta.authfoundation.claims.gender
import com.okta.authfoundation.claims.givenName
import com.okta.authfoundation.claims.name
import com.okta.authfoundation.claims.phoneNumber
import com.okta.authfoundation.claims.subject
import com.okta.authfoundation.client.OidcClientResult
import com.okta.authfoundationbootstrap.CredentialBootstrap
import io.flutter.plugin.common.MethodChannel

internal suspend fun getUserInfoAction(
    plugin: AuthManagerPlugin,
    flutterChannelResult: MethodChannel.Result
) {
    val credential = CredentialBootstrap.defaultCredential()
    // The when binds the request result once so both branches read the same value, and each branch
    // makes exactly one call on the channel result.
    when (val result = credential.getUserInfo()) {
        is OidcClientResult.Error -> {
            plugin.handleError("${result.exception}", flutterChannelResult)
        }

        is OidcClientResult.Success -> {
            // Each missing claim becomes an empty string, so every key reaches Flutter with a
            // string value; for example, a profile without a phone number sends phoneNumber as ""
            // rather than leaving the key out.
            val userInfoData = mutableMapOf(
                "given_name" to (result.result.givenName ?: ""),
                "family_name" to (result.result.familyName ?: ""),
                "email" to (result.result.email ?: ""),
                "subject" to (result.result.subject ?: ""),
                "email" to (result.result.email ?: ""),
                "gender" to (result.result.gender ?: ""),
                "phoneNumber" to (result.result.phoneNumber ?: ""),
                "name" to (result.result.name ?: ""),
            )
            plugin.handleSuccessResponse(userInfoData, flutterChannelResult)
        }
    }
}
