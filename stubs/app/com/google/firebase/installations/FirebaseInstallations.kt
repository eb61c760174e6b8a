// Stand-in for Firebase Installations, a client of Google's cloud service that these machines
// cannot reach: it hands out an installation id generated on the device, kept for the process.
package com.google.firebase.installations

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseInstallations private constructor() {
    private val installationId by lazy { UUID.randomUUID().toString() }

    val id: Task<String>
        get() = Tasks.forResult(installationId)

    companion object {
        private val instance = FirebaseInstallations()

        @JvmStatic
        fun getInstance() = instance
    }
}
