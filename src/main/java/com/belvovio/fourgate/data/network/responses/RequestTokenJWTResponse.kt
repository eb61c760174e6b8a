/*
 * Holds the tokens and user profile fields of a token reply, parsed from JSON text by a companion
 * factory.
 */
package com.belvovio.fourgate.data.network.responses

import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName

data class RequestTokenJWTResponse(
    @SerializedName("refresh")
    val refreshToken: String?,
    @SerializedName("access")
    val accessToken: String?,
    val uuid: String?,
    val is_superuser:Boolean,
    val username: String?,
    val email: String?,
    val first_name:String?,
    val last_name:String?,
    val customer:Any
    ){

    companion object {
        /**
         * Unlike FirstAccessResponse, parse errors are not caught here, so malformed JSON throws
         * to the caller.
         */
        fun createFromJsonString(jsonString: String? ) : RequestTokenJWTResponse {
            return GsonBuilder().create().fromJson(jsonString, RequestTokenJWTResponse::class.java)
        }
    }
}
