/*
 * Defers an email login: it keeps the plugin, the call arguments and the Flutter result, and
 * emailLoginAction runs with them in a new coroutine.
 */
package com.melbedor.auth_manager.auth_manager

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class EmailLoginBlock(
    private val plugin: AuthManagerPlugin,
    private val args: Map<*, *>,
    private val result: MethodChannel.Result,
) {
    fun launchIn(scope: CoroutineScope) {
        scope.launch {
            emailLoginAction(
                plugin = plugin,
                args = args,
                result = result,
            )
        }
    }
}
