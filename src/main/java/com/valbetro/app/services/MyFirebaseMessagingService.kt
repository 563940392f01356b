/*
 * Turns each incoming Firebase data message into a system notification, and tapping it opens
 * WelcomeActivity. Routing fields from the payload (goto, url, packagename, updateapp) are copied
 * as extras onto the launch intent. The title and body keys become the notification text. On Oreo
 * and later the notification channel is created just before posting.
 */
package com.valbetro.app.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.valbetro.app.R
import com.valbetro.app.activities.WelcomeActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {
    private val TAG = "valbetro-FCM"

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {

        Log.d("onMessageReceivednew 0", "message received $remoteMessage")

        val ctx: Context = this
        val intent = Intent(ctx, WelcomeActivity::class.java)

        if (remoteMessage != null) {

            // orEmpty turns missing keys into empty strings, so the checks below add only the
            // extras that are present and non-empty.
            val goto = remoteMessage.data["goto"].orEmpty()
            val pkgname = remoteMessage.data["packagename"].orEmpty()
            val updateapp = remoteMessage.data["updateapp"].orEmpty()
            val messageURL = remoteMessage.data["url"].orEmpty()

            Log.d("onMessageReceivednew 1", goto)
          Log.d("onMessageReceivednew 2",pkgname)
          Log.d("onMessageReceivednew 3",updateapp)
          Log.d("onMessageReceivednew 4",remoteMessage.data?.get("title").orEmpty())

            if (goto.isNotEmpty()) {
                intent.putExtra("goto", goto)
            }

            if (messageURL.isNotEmpty()) {
                intent.putExtra("url", messageURL)
            }

            if (pkgname.isNotEmpty()) {
                intent.putExtra("packagename", pkgname)
            }

            if (updateapp.isNotEmpty()) {
                intent.putExtra("updateapp", updateapp)
            }
        }


        // CLEAR_TOP brings an existing WelcomeActivity forward by closing the activities above it,
        // instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)


        // Request code 0 with FLAG_UPDATE_CURRENT makes every message reuse one PendingIntent,
        // whose extras are overwritten by the newest message. FLAG_ONE_SHOT lets that
        // PendingIntent fire only once.
        val pendingIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)


        // Title and body come from the data map, not a notification payload. If remoteMessage is
        // null, both are null and the tap opens WelcomeActivity with no extras.
        val notificationBuilder = NotificationCompat.Builder(ctx, "Default")
            .setSmallIcon(R.drawable.app_icon)
            .setContentTitle(remoteMessage?.data?.get("title"))
            .setContentText(remoteMessage?.data?.get("body"))
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setStyle(NotificationCompat.BigTextStyle().bigText(remoteMessage?.data?.get("body")))
            .setContentIntent(pendingIntent)


        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists keeps the existing channel, so repeating
            // this on each message adds nothing new.
            val channel = NotificationChannel(
                "Default",
                "Default channel",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(channel)
        }

        // Because the id is fixed at 0, each new message replaces the previous notification
        // instead of adding another.
        notificationManager.notify(0, notificationBuilder.build())
    }
}
