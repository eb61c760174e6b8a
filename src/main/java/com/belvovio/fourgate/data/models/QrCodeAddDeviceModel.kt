/*
 * Parses a JSON string with Gson into an optional hostname and domain. Fields missing from the
 * JSON stay null, and malformed input is logged and yields null.
 */
package com.belvovio.fourgate.data.models

import com.belvovio.fourgate.utilities.Logger
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName

data class QrCodeAddDeviceModel (
    @SerializedName("hostname") val hostname: String?,
    @SerializedName("domain") val domain: String?
) {
    companion object {
        fun createFromString(data: String?): QrCodeAddDeviceModel? {
            val gson = GsonBuilder()
                .create()
            return try {
                // For null or empty input Gson returns null. That fails this non-null declaration
                // and throws, and the catch then returns null.
                val model: QrCodeAddDeviceModel = gson.fromJson(data, QrCodeAddDeviceModel::class.java)
                model
            } catch (e: Exception) {
                Logger.error(e)
                null
            }
        }
    }
}
