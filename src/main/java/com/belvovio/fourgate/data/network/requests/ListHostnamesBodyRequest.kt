/*
 * Body for listing hostnames, carrying a reu and an optional hostname.
 */
package com.belvovio.fourgate.data.network.requests

data class ListHostnamesBodyRequest(
    val reu: Int,
    val hostname: String?,
)
