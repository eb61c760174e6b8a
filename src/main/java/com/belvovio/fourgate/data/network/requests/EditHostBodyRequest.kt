/*
 * Body for editing a host, with the same fields as AddHostBodyRequest.
 */
package com.belvovio.fourgate.data.network.requests

data class EditHostBodyRequest(
    val reu: Int,
    val hostname: String?,
    val title: String?,
    val description: String?,
)
