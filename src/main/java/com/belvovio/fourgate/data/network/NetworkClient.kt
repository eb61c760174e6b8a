package com.belvovio.fourgate.data.network

import android.content.Context
import com.belvovio.fourgate.data.network.api.ApiService
import com.belvovio.fourgate.data.network.interceptors.AuthenticationInterceptor
import com.belvovio.fourgate.data.network.interceptors.RefreshTokenJWTInterceptor
import com.belvovio.fourgate.utilities.PreferenceHelper
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit client on the stored base URL. The access token lives in PreferenceHelper, so it
 * survives the client and is cleared by a reset.
 */
class NetworkClient(context: Context) {
    private val preferenceHelper = PreferenceHelper(context)

    var authToken: String?
        get() = preferenceHelper.authorizationToken
        set(value) {
            preferenceHelper.authorizationToken = value
        }

    // AuthenticationInterceptor comes first: RefreshTokenJWTInterceptor reads the header it adds.
    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(AuthenticationInterceptor(this))
        .addInterceptor(RefreshTokenJWTInterceptor(this, context))
        .build()

    val apiService: ApiService = Retrofit.Builder()
        .baseUrl(preferenceHelper.baseUrl!!)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)
}
