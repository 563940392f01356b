// Stand-in for Firebase Instance ID's service (com.google.firebase.iid): the Firebase SDK is not
// served by the package registries this build can reach. Whoever starts it calls onTokenRefresh.
package com.google.firebase.iid

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseInstanceIdService : Service() {

    open fun onTokenRefresh() {}

    override fun onBind(intent: Intent?): IBinder? = null
}
