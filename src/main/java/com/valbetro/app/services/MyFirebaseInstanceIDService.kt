package com.valbetro.app.services

import android.util.Log
import com.valbetro.app.AppSettings
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService
import com.google.firebase.messaging.FirebaseMessaging

class MyFirebaseInstanceIDService : FirebaseInstanceIdService() {

    private val TAG = "valbetro-FCM"

    /**
     * Runs on each new token: stores it in AppSettings.registration_id and subscribes this device
     * to the "com.valbetro.app" topic.
     */
    override fun onTokenRefresh() {
        // Get updated InstanceID token.
        val refreshedToken = FirebaseInstanceId.getInstance().token

        Log.d(TAG, "Refreshed token: ${refreshedToken!!}")

        AppSettings.registration_id = refreshedToken

        FirebaseMessaging.getInstance().subscribeToTopic("com.valbetro.app");
    }
}
