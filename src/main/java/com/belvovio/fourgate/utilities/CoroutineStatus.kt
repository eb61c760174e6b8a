/*
 * The three states a CoroutineResource can report.
 */
package com.belvovio.fourgate.utilities

enum class CoroutineStatus {
    SUCCESS,
    ERROR,
    LOADING
}
