/*
 * A Firebase Cloud Messaging service that overrides the callback for a newly issued token.
 */
package com.ixtarex.majorityreport.fcm

import com.google.firebase.messaging.FirebaseMessagingService

class MajorityReportFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {

    }
}
