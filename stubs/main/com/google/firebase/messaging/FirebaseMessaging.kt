// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging), which cannot start without
// Google Play services and google-services: it hands out one device token per process.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val deviceToken = UUID.randomUUID().toString()

    /**
     * Completes at once with a random UUID, whereas Firebase's task completes after fetching a
     * registration token.
     */
    val token: Task<String>
        get() = Task(deviceToken, true)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
