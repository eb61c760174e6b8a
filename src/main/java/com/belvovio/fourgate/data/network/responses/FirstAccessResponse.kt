/*
 * Holds the first-access reply, with a companion that parses JSON text through Gson and turns any
 * parse failure into a logged null.
 */
package com.belvovio.fourgate.data.network.responses

import com.belvovio.fourgate.utilities.Logger
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName

data class FirstAccessResponse(
    @SerializedName("hostname")
    val hostname: String?,
    @SerializedName("domain")
    val domain: String?,
    @SerializedName("id")
    val id: Int? = -1,
    @SerializedName("username")
    val username: String?,
    @SerializedName("error_code")
    val errorCode: String?
){
    companion object {
        /**
         * Callers get either a filled object or null and never see a Gson exception, because every
         * Exception is caught.
         */
        fun createFromString(data: String?): FirstAccessResponse? {
            val gson = GsonBuilder().create()
            return try {
                // A null parse result (e.g. empty input) fails here and is logged below
                val response: FirstAccessResponse = gson.fromJson(data, FirstAccessResponse::class.java)
                response
            } catch (e: Exception) {
                Logger.error(e)
                null
            }
        }

    }
}
