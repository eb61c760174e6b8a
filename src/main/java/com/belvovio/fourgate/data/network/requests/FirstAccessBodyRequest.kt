/*
 * Body for the first-access call, where both fields are required.
 */
package com.belvovio.fourgate.data.network.requests

data class FirstAccessBodyRequest(
    val mobile_model: String,
    val device_token: String,
)
