/*
 * Launches completeLoginWithSessionTokenAction as a new coroutine in the receiver scope and
 * returns its Job, so the caller does not suspend and the outcome reaches Flutter later through
 * the channel result.
 */
package com.melbedor.auth_manager.auth_manager

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.completeLoginWithSessionTokenLauncher(
    sessionToken: String,
    redirectUrl: String,
    plugin: AuthManagerPlugin,
    flutterChannelResult: MethodChannel.Result
) = launch {
    completeLoginWithSessionTokenAction(
        sessionToken,
        redirectUrl,
        plugin,
        flutterChannelResult
    )
}
