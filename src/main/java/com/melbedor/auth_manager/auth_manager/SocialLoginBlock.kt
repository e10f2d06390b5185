/*
 * Starts a social login without blocking the caller: launchIn launches a coroutine on the given
 * scope, which builds a SocialLoginIdpBlock with the same idp, config and result and invokes it.
 */
package com.melbedor.auth_manager.auth_manager

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SocialLoginBlock(
    private val plugin: AuthManagerPlugin,
    private val idp: Map<*, *>,
    private val configMap: Map<*, *>,
    private val result: MethodChannel.Result,
) {
    fun launchIn(scope: CoroutineScope) {
        scope.launch {
            SocialLoginIdpBlock(
                plugin = plugin,
                idp = idp,
                configMap = configMap,
                result = result,
            )()
        }
    }
}
