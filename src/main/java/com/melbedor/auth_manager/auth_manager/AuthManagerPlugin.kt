/*
 * Connects a Flutter method channel to the Okta Android sign-in libraries: onMethodCall routes
 * each call by name, and most calls go through inBackground, which runs the work on a worker
 * thread and posts the reply back to the main thread. Every outcome is sent with result.success as
 * a map with a "success" flag. Failures go through handleError with success false and a "msg"
 * text. init must run first, because it sets up CredentialBootstrap, whose default credential and
 * OIDC client the social login and token renewal read. The activity stored on attach is needed by
 * init and social login, and it supplies the worker thread's class loader.
 */
package com.melbedor.auth_manager.auth_manager

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.fullstory.FS
import com.okta.authfoundation.client.OidcClient
import com.okta.authfoundation.client.OidcClientResult
import com.okta.authfoundation.client.OidcConfiguration
import com.okta.authfoundation.credential.Credential
import com.okta.authfoundation.credential.CredentialDataSource.Companion.createCredentialDataSource
import com.okta.authfoundation.credential.Token
import com.okta.authfoundationbootstrap.CredentialBootstrap
import com.okta.authn.sdk.AuthenticationStateHandlerAdapter
import com.okta.authn.sdk.client.AuthenticationClients
import com.okta.authn.sdk.http.RequestContext
import com.okta.authn.sdk.impl.resource.DefaultAuthenticationRequest
import com.okta.authn.sdk.resource.AuthenticationResponse
import com.okta.authn.sdk.resource.AuthenticationStatus
import com.okta.commons.lang.Strings
import com.okta.oidc.clients.AuthClient
import com.okta.sdk.impl.ds.InternalDataStore
import com.okta.webauthenticationui.WebAuthenticationClient.Companion.createWebAuthenticationClient
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import kotlin.concurrent.thread
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl

class AuthManagerPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {

  /**
   * Used only by handleError, to log when sending the reply itself throws.
   */
  private val AUTH_PLUGIN_LOG_TAG = "AUTH MANAGER LOG_TAG"
  /**
   * Set only in onAttachedToActivity. init dereferences it with !!, signInWithIDPFunc checks it
   * for null, and inBackground takes its class loader.
   */
  private var mainActivity : Activity? = null
  private lateinit var channel : MethodChannel
  /**
   * These names are matched against call.method in onMethodCall, so they must equal the strings
   * the Dart side sends.
   */
  val methodInitializeOkta = "initializeOkta"
  val methodSocialLogin = "socialAuth"
  val methodEmailLogin = "signIn"
  val methodGetUserInfo = "getUserInfo"
  val methodSignOut = "signOut"
  val methodRenewToken = "renewToken"
  val methodReloadSession = "reloadSession"
  val methodGetAccessToken = "getAccessToken"

  private var authClient: AuthClient? = null

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // The Dart side must open a channel with exactly this name for its calls to reach
    // onMethodCall.
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.melbedor.platform.mobile/auth_manager")
    channel.setMethodCallHandler(this)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Removing the handler stops calls from reaching this instance once the engine detaches.
    channel.setMethodCallHandler(null)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      // init runs on the calling thread. socialLogin checks its arguments there and then moves the
      // login itself into inBackground.
      methodInitializeOkta -> init(call.arguments as Map<*, *>?, result)
      methodSocialLogin -> socialLogin(call.arguments as Map<*, *>?, result)
      methodEmailLogin -> {
        val args = call.arguments as Map<*, *>?
        inBackground(result) { emailLogin(args, it) }
      }

      // Each block gets the wrapping Result from inBackground, so replies sent from the worker
      // thread still arrive on the main thread.
      methodGetUserInfo -> inBackground(result) { getUserInfo(it) }
      methodRenewToken -> inBackground(result) { refreshToken(it) }
      methodReloadSession -> inBackground(result) { restoreSession(it) }
      methodGetAccessToken -> inBackground(result) { getAccessToken(it) }
      methodSignOut -> inBackground(result) { logOut(it) }
      else -> result.notImplemented()
    }
  }

  /**
   * Runs a call on a worker thread, so that its network requests never hold the main thread. Its
   * reply is handed to the main thread, the only one the engine takes replies on, and an exception
   * is answered through handleError.
   */
  private fun inBackground(result: Result, block: suspend (Result) -> Unit) {
    val main = Handler(Looper.getMainLooper())
    // Every reply method posts to the main looper instead of calling the engine's Result from the
    // worker thread.
    val reply = object : Result {
      override fun success(value: Any?) { main.post { result.success(value) } }
      override fun error(code: String, message: String?, details: Any?) { main.post { result.error(code, message, details) } }
      override fun notImplemented() { main.post { result.notImplemented() } }
    }
    // kotlin.concurrent.thread sets the context class loader only when one is given, so with no
    // attached activity the thread keeps its default loader.
    thread(contextClassLoader = mainActivity?.getClassLoader()) {
      // runBlocking lets the suspend block run on this worker thread and holds the thread until
      // the block and any coroutines it launches have finished.
      runBlocking {
        try {
          block(reply)
        } catch (e: Exception) {
          // The exception text is sent as a success-false reply, not as a channel error.
          handleError(e.toString(), reply)
        }
      }
    }
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    // The config-change and detach callbacks below leave mainActivity unchanged, so it keeps the
    // activity from the last attach.
    mainActivity = binding.activity
  }

  override fun onDetachedFromActivityForConfigChanges() {
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
  }

  override fun onDetachedFromActivity() {
  }

  // Flutter side calls this method
  private fun init(args: Map<*, *>?, result: Result) {
    try {
      // With no argument map there is nothing to read, so the call fails at once.
      if (args == null) {
        handleError("invalid arguments", result)
        return
      }
      // All four strings must be non-empty, otherwise the reply is "invalid arguments".
      val domain = args["domain"] as String?
      val clientId = args["clientID"] as String?
      val scopes = args["scopes"] as String?
      val issuer = args["issuer"] as String?

      if (domain.isNullOrEmpty() || clientId.isNullOrEmpty() || scopes.isNullOrEmpty() || issuer.isNullOrEmpty()) {
        handleError("invalid arguments", result)
        return
      }
      val configuration = OidcConfiguration(clientId, scopes)
      // The discovery URL is the issuer with the well-known path appended. toHttpUrl throws on a
      // malformed result, and the catch below reports that.
      val client = OidcClient.createFromDiscoveryUrl(
        configuration,
        ("${issuer}/.well-known/openid-configuration").toHttpUrl()
      )
      // This sets up process-wide state that CredentialBootstrap.defaultCredential and oidcClient
      // read in the later calls.
      CredentialBootstrap.initialize(
        client.createCredentialDataSource(
          mainActivity!!
        )
      )
      result.success(mapOf("success" to true, "msg" to "Okta initialized"))
    } catch (e: Exception) {
      // A second init makes the bootstrap throw with exactly this message. Matching it turns
      // repeated calls into a success reply, so the string must match the library's text exactly.
      if (e.message == "Credential bootstrap was already initialized.") {
        result.success(mapOf("success" to true, "msg" to "Okta already initialized"))
      }
      else handleError(e.toString(), result)
    }
  }

  // Flutter side calls this method
  private fun socialLogin(args: Map<*, *>?, result: Result) {
    if (args == null) {
      missingArgumentsErrorHandler(result)
      return
    }
    // idp and config are nested maps inside the call arguments. Either one missing ends the call
    // before any background work starts.
    val idp = args["idp"] as Map<*, *>?
    val config = args["config"] as Map<*, *>?
    if (idp == null || config == null) {
      handleError("missing idp or config map", result)
      return
    }
    inBackground(result) { signInWithIDPFunc(idp, config, it) }
  }

  suspend fun signInWithIDPFunc(
    idp: Map<*, *>,
    config: Map<*, *>,
    flutterChannelResult: Result,
  ) {
    val clientId = config["clientID"] as String?
    val redirectUrl = config["redirectUrl"] as String?
    val logoutRedirectUri = config["logoutRedirectUri"] as String?
    val idpName = idp["idp"] as String?
    val scopes = idp["scopes"] as String?
    val domain = config["domain"] as String?
    if (idpName.isNullOrEmpty()) {
      missingArgumentsErrorHandler(flutterChannelResult);
      return
    }
    if (clientId.isNullOrEmpty() || redirectUrl.isNullOrEmpty() || logoutRedirectUri.isNullOrEmpty() || scopes.isNullOrEmpty() || domain.isNullOrEmpty()) {
      missingArgumentsErrorHandler(flutterChannelResult);
      return
    }

    val context = mainActivity
    // Both of these read the bootstrap state that init set up.
    val defaultCredential = CredentialBootstrap.defaultCredential()
    val client =
      CredentialBootstrap.oidcClient.createWebAuthenticationClient()

    // Without an attached activity there is no login result, which is reported as a login error below
    val authClientResult = if (context == null) {
      null
    } else {
      // prompt=login is the standard OIDC parameter that asks for a fresh sign-in. The idp
      // parameter names the identity provider to use.
      client.login(context, redirectUrl, mapOf("prompt" to "login", "idp" to idpName), scopes)
    }
    when (authClientResult) {
      is OidcClientResult.Error -> {
        handleError(authClientResult.exception.toString(), flutterChannelResult)
      }
      is OidcClientResult.Success -> {
        val tokens = authClientResult.result
        // The tokens are stored in the default credential before the reply, so a later renewToken
        // refreshes from them.
        defaultCredential.storeToken(tokens)
        val accessToken = tokens.accessToken
        if (!accessToken.isEmpty()) {
          handleTokenResponse(tokens, flutterChannelResult)
        } else {
          handleError("null access token", flutterChannelResult)
        }
      }
      else -> handleError("Error while login", flutterChannelResult)
    }
  }

  /**
   * Password sign-in through the Okta Authn API: on SUCCESS the session token is exchanged for
   * tokens by completeLoginWithSessionToken, which sends the reply.
   */
  fun emailLogin(args: Map<*, *>?, result: Result) {
    if (args == null) {
      missingArgumentsErrorHandler(result)
      return
    }
    val domain = args["domain"] as String?
    val email = args["email"] as String?
    val password = args["password"] as String?
    val clientId = args["clientID"] as String?
    val redirectUrl = args["redirectUrl"] as String?
    val logoutRedirectUri = args["logoutRedirectUri"] as String?
    val scopes = args["scopes"] as String?
    val f5Headers = args["f5Headers"] as HashMap<*, *>?

    if (domain.isNullOrEmpty() || email.isNullOrEmpty() || password.isNullOrEmpty() || clientId.isNullOrEmpty() || redirectUrl.isNullOrEmpty() || logoutRedirectUri.isNullOrEmpty() || scopes.isNullOrEmpty()) {
      handleError("Invalid arguments", result)
      return
    }
    try {
      val client = AuthenticationClients.builder()
        .setOrgUrl(domain)
        .build()

      val authRequest = DefaultAuthenticationRequest(client.dataStore as InternalDataStore)
        .setUsername(email)
        .setPassword(password.toCharArray())
        .setRelayState("/application/specific")

      val requestContext = RequestContext()
      // Each optional header key and value is cast to String. A non-string entry throws
      // ClassCastException, which the catch below reports.
      f5Headers?.let {
        for (header in it) {
          requestContext.addHeader(header.key as String, header.value as String)
        }
      }

      client.authenticate(
        authRequest,
        requestContext,
        object : AuthenticationStateHandlerAdapter() {
          // Any status not handled by the adapter arrives here. A non-SUCCESS status is reported
          // with the whole response text.
          override fun handleUnknown(unknownResponse: AuthenticationResponse) {
            if (unknownResponse.status != AuthenticationStatus.SUCCESS) {
              handleError("unknown response - $unknownResponse", result)
            }
          }

          override fun handleSuccess(successResponse: AuthenticationResponse) {
            print(successResponse.status)
            // A SUCCESS response without a session token cannot be exchanged, so it fails with
            // "missing session token".
            if (!Strings.hasLength(successResponse.sessionToken)) {
              handleError("missing session token", result)
              return
            }
            completeLoginWithSessionToken(
              successResponse.sessionToken,
              result,
              redirectUrl,
            )
          }
        })
    } catch (e: Exception) {
      handleError(e.toString(), result)
    }
  }

  private fun completeLoginWithSessionToken(
    sessionToken: String,
    flutterChannelResult: MethodChannel.Result,
    redirectUrl: String,
  ) {
    // runBlocking bridges this plain callback to the suspend action and blocks the calling thread
    // until the action finishes.
    runBlocking {
      completeLoginWithSessionTokenAction(sessionToken, redirectUrl, this@AuthManagerPlugin, flutterChannelResult)
    }
  }

  private fun getAccessToken(
    flutterChannelResult: MethodChannel.Result,
  ) {
    // runBlocking waits for the launched child, so the worker thread stays busy until the action
    // ends. An exception in the child is rethrown here and reaches the catch in inBackground.
    runBlocking {
      launch {
        getAccessTokenAction(this@AuthManagerPlugin, flutterChannelResult)
      }
    }
  }

  private fun refreshToken(flutterChannelResult: MethodChannel.Result) {
    runBlocking {
      launch {
        renewToken(CredentialBootstrap.defaultCredential(), flutterChannelResult)
      }
    }
  }

  /**
   * Asks the credential for a refresh, stores the new tokens and replies with the new access
   * token. Errors come back as success-false replies, both as a result and as a thrown exception.
   */
  suspend fun renewToken(
    defaultCredential: Credential,
    methodChannelResult: MethodChannel.Result
  ) {
    try {
      when (val renewToken = defaultCredential.refreshToken()) {
        is OidcClientResult.Error -> {
          handleError(renewToken.exception.toString(), methodChannelResult)
        }

        is OidcClientResult.Success -> {
          val tokens = renewToken.result
          defaultCredential.storeToken(tokens)
          // For example, a refresh that returns access token "a" and an empty refresh token gives
          // data {accessToken: "a"}.
          val params = mutableMapOf<String, Any>()
          params["accessToken"] = tokens.accessToken
          tokens.refreshToken?.let {
            if (it.isNotEmpty()) {
              params["refreshToken"] = it
            }
          }
          handleSuccessResponse(params, methodChannelResult)
        }

        else -> return
      }
    } catch (error: Exception) {
      handleError(error.toString(), methodChannelResult)
    }
  }

  private fun getUserInfo(
    flutterChannelResult: MethodChannel.Result,
  ) {
    runBlocking {
      launch {
        getUserInfoAction(this@AuthManagerPlugin, flutterChannelResult)
      }
    }
  }

  private fun logOut(flutterChannelResult: MethodChannel.Result) {
    runBlocking {
      launch {
        logOutAction(this@AuthManagerPlugin, flutterChannelResult)
      }
    }
  }

  private fun restoreSession(result: Result) {
    runBlocking {
      launch {
        // The RestoreSessionBlock instance is invoked as a function with this plugin and the
        // reply.
        RestoreSessionBlock(this@AuthManagerPlugin, result)()
      }
    }
  }

  /**
   * Builds the data map for a completed login: empty or null id and refresh tokens are left out,
   * and the access token is always included.
   */
  fun handleTokenResponse(
    tokens: Token, result: Result
  ) {
    val params = mutableMapOf<String, Any>()
    tokens.idToken?.let {
      if (it.isNotEmpty()) {
        params["idToken"] = it
      }
    }
    tokens.refreshToken?.let {
      if (it.isNotEmpty()) {
        params["refreshToken"] = it
      }
    }
    params["accessToken"] = tokens.accessToken
    handleSuccessResponse(params, result)
  }

  /**
   * Wraps args as {"success": true, "data": args}. If sending the reply throws, handleError tries
   * once more with the exception text.
   */
  fun handleSuccessResponse(
    args: Map<*, *>, result: Result
  ) {
    try {
      result.success(
        mapOf(
          "success" to true,
          "data" to args,
        )
      )
    } catch (error: Exception) {
      handleError(error.toString(), result)
    }
  }

  /**
   * Errors travel as ordinary success replies with success false, so the Dart side checks the flag
   * rather than catching a platform error. If even this reply throws, the failure is only logged
   * through FullStory.
   */
  fun handleError(msg: String?, result: Result) {
    try {
      result.success(
        mapOf(
          "success" to false,
          "msg" to msg,
        )
      )
    } catch (error: Exception) {
      FS.log_e(AUTH_PLUGIN_LOG_TAG, error.toString())
    }
  }

  /**
   * Shared by the paths that reject absent arguments, so all of them send the same "missing
   * arguments" text.
   */
  private fun missingArgumentsErrorHandler(result: Result) {
    handleError("missing arguments", result)
  }
}
