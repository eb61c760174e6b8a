/*
 * Debug messages go to logcat only. Errors are recorded in Crashlytics, logged when they carry a
 * message, and printed with their stack trace.
 */
package com.belvovio.fourgate.utilities

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics

object Logger {

    private const val TAG = "4GATE_AUTH"

    fun debug(msg: String) {
        Log.d(TAG, msg)
    }

    /**
     * Wrapping the text in an Exception sends string errors down the same path.
     */
    fun error(msg: String) = error(Exception(msg))

    fun error(throwable: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable)
        throwable.message?.let {
            Log.e(TAG, it)
        }
        throwable.printStackTrace()
    }
}
