/*
 * Request body carrying mobile_model for a toggle-activation call.
 */
package com.belvovio.fourgate.data.network.requests

data class ToggleActivationReuBodyRequest(
    val mobile_model: String
)
