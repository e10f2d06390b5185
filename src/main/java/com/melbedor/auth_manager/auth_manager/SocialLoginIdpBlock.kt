/*
 * Suspending wrapper that, when invoked, passes the idp map, the config map and the Flutter result
 * unchanged to plugin.signInWithIDPFunc.
 */
package com.melbedor.auth_manager.auth_manager

import io.flutter.plugin.common.MethodChannel

class SocialLoginIdpBlock(
    private val plugin: AuthManagerPlugin,
    private val idp: Map<*, *>,
    private val configMap: Map<*, *>,
    private val result: MethodChannel.Result,
) {
    suspend operator fun invoke() {
        plugin.signInWithIDPFunc(
            idp,
            configMap,
            result,
        )
    }
}
