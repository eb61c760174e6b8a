/*
 * Response holding a scratchcard value and the resulting active flag.
 */
package com.belvovio.fourgate.data.network.responses

data class ToggleActivationReuResponse(
    val scratchcard: String?,
    val active: Boolean
)
