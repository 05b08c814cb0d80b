// Stand-in for Firebase Cloud Messaging's service base class: a plain service that receives nothing.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    /**
     * Returns null, whereas Firebase's service returns its own binder.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
