// Stand-in for Firebase Cloud Messaging's service (com.google.firebase.messaging): the Firebase SDK
// is not served by the package registries this build can reach. Whoever starts it delivers messages.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    open fun onMessageReceived(remoteMessage: RemoteMessage?) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
