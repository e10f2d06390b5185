/*
 * Suspending wrapper that passes the arguments and channel result unchanged to the plugin's
 * emailLogin.
 */
package com.melbedor.auth_manager.auth_manager

import io.flutter.plugin.common.MethodChannel

internal suspend fun emailLoginAction(
    plugin: AuthManagerPlugin,
    args: Map<*, *>,
    result: MethodChannel.Result
) {
    plugin.emailLogin(args, result)
}
