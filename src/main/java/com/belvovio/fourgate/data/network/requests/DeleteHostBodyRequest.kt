/*
 * Body identifying the host to delete by reu and hostname.
 */
package com.belvovio.fourgate.data.network.requests

data class DeleteHostBodyRequest(
    val reu: Int,
    val hostname: String?,
)
