/*
 * Pairs a value with a SUCCESS, ERROR or LOADING status. Each factory fixes the status, and only
 * error sets a message, which it requires.
 */
package com.belvovio.fourgate.utilities

data class CoroutineResource<out T>(
    val coroutineStatus: CoroutineStatus,
    val data: T?,
    val message: String?
) {

    companion object {

        fun <T> success(data: T?): CoroutineResource<T> =
            CoroutineResource(CoroutineStatus.SUCCESS, data, null)

        fun <T> error(data: T?, message: String): CoroutineResource<T> =
            CoroutineResource(CoroutineStatus.ERROR, data, message)

        fun <T> loading(data: T?): CoroutineResource<T> =
            CoroutineResource(CoroutineStatus.LOADING, data, null)
    }
}
