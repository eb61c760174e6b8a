/*
 * Retries requests that come back with status 401, 402 or 403, either by re-sending them with the
 * client's newer token or by fetching a fresh token first. intercept compares the failed request's
 * Authorization header with networkClient.authToken, the shared state that decides which path is
 * taken. getNewAuthTokenAndRestartRequest posts the configured credentials to the api-token
 * endpoint, stores the returned access token on the client and replays the original request with
 * it.
 */
package com.belvovio.fourgate.data.network.interceptors

import android.content.Context

import com.belvovio.fourgate.Constants
import com.belvovio.fourgate.data.network.NetworkClient
import com.belvovio.fourgate.data.network.responses.RequestTokenJWTResponse
import com.belvovio.fourgate.utilities.Logger
import com.belvovio.fourgate.utilities.PreferenceHelper

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException

class RefreshTokenJWTInterceptor(private val networkClient: NetworkClient, private val context: Context): Interceptor{
    private val preferenceHelper by lazy {PreferenceHelper(context)}

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // The request always runs once first, and only its status code decides whether a retry
        // follows.
        val mainResponse = chain.proceed(request)

        Logger.debug(mainResponse.toString())

        val responseCode = mainResponse.code
        // Any other status, such as a 2xx or 5xx response, is returned unchanged.
        return if (responseCode in 401..403) {


            val authHeader = request.header("Authorization")
            if (authHeader != null) {
                // A header that matches the current token means that token itself was rejected, so
                // a new one must be fetched.
                if (authHeader == "Bearer ${networkClient.authToken}") {
                    mainResponse.close()
                    getNewAuthTokenAndRestartRequest(chain, request)
                } else {
                    //actually is updated but i need to re-add to the request
                    mainResponse.close()
                    chain.proceed(
                        request.newBuilder().header(
                            "Authorization", "Bearer ${networkClient.authToken}"
                        ).build()
                    )
                }
            } else {
                // No header was sent but a token now exists, so the request is simply repeated
                // with that token.
                if (networkClient.authToken != null) {
                    mainResponse.close()
                    chain.proceed(
                        request.newBuilder().header(
                            "Authorization", "Bearer ${networkClient.authToken}"
                        ).build()
                    )
                } else {
                    mainResponse.close()
                    getNewAuthTokenAndRestartRequest(chain, request)
                }
            }
        } else {
            mainResponse
        }
    }

    private fun getNewAuthTokenAndRestartRequest(
        chain: Interceptor.Chain,
        originalRequest: Request
    ): Response {
        Logger.debug("#### 401..403 #### refresh-token flow starting")

        networkClient.authToken = null
        val mediaType = "application/json".toMediaTypeOrNull()
        val body = ("{\"username\":\""+ Constants.usernameTokenJwt() +"\",\"password\":\""+ Constants.passwordTokenJwt() +"\"}").toRequestBody(mediaType)
        val requestTokenJWT = Request.Builder()
            .url("${preferenceHelper.baseUrl}api-token/")
            .addHeader("Content-Type", "application/json")
            .method("POST", body)
            .build()
        // The token request goes through the rest of the chain, and a missing response body passes
        // null to the parser.
        val requestTokenJWTString = chain.proceed(requestTokenJWT).body?.string()
        val requestTokenJWTParsed = RequestTokenJWTResponse.createFromJsonString(requestTokenJWTString)
        Logger.debug("#### RequestTokenJWTResponse received: ${requestTokenJWTParsed != null}")

            networkClient.apply {
                // If parsing yields null, authToken stays null.
                authToken = requestTokenJWTParsed?.accessToken
            }

        val newRequest = originalRequest.newBuilder()
            .header("Authorization", "Bearer ${networkClient.authToken}")
            .build()

        Logger.debug("#### Chaining new request")
        return chain.proceed(newRequest)
    }
}
