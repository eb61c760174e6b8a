/*
 * Body for creating a session, where only hostname may be null.
 */
package com.belvovio.fourgate.data.network.requests

data class CreateSessionBodyRequest(
    val username: String,
    val domain: String,
    val hostname: String?,
    val device_token: String,
)
