// Stand-in for Firebase Crashlytics, a client of Google's cloud service that these machines cannot
// reach: recorded throwables are printed instead of being uploaded.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    fun recordException(throwable: Throwable) {
        System.err.println("Crashlytics stand-in recorded: $throwable")
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance() = instance
    }
}
