/*
 * Adds a bearer Authorization header carrying the client's current auth token to every outgoing
 * request, and leaves requests untouched while no token is set.
 */
package com.belvovio.fourgate.data.network.interceptors

import com.belvovio.fourgate.data.network.NetworkClient

import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class AuthenticationInterceptor(private val networkClient: NetworkClient) : Interceptor{
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {

        val originalRequest = chain.request()
        val builder = originalRequest.newBuilder()

        // When the token is null the request goes out without any Authorization header.
        if (networkClient.authToken != null) {
            builder.addHeader("Authorization", "Bearer ${networkClient.authToken}")
        }

        return chain.proceed(builder.build())
    }
}
