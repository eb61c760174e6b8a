/*
 * Body for adding a host under a given reu, with optional text fields.
 */
package com.belvovio.fourgate.data.network.requests

data class AddHostBodyRequest(
    val reu: Int,
    val hostname: String?,
    val title: String?,
    val description: String?,
)
