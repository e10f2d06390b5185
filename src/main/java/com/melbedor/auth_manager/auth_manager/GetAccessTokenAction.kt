/*
 * Reads the default credential's current tokens and sends them to Flutter as a success map.
 */
package com.melbedor.auth_manager.auth_manager

import com.okta.authfoundationbootstrap.CredentialBootstrap
import io.flutter.plugin.common.MethodChannel

internal suspend fun getAccessTokenAction(
    plugin: AuthManagerPlugin,
    flutterChannelResult: MethodChannel.Result
) {
    val credential = CredentialBootstrap.defaultCredential()
    // String templates turn a missing token or token field into the text "null" instead of
    // dropping the key, so both keys are always present.
    val data = mapOf(
        "accessToken" to "${credential.token?.accessToken}",
        "refreshToken" to "${credential.token?.refreshToken}",
    )
    plugin.handleSuccessResponse(data, flutterChannelResult)
}
