/*
 * Foreground service that keeps a PackageChangeReceiver registered for package additions and full
 * removals while it runs. onStartCommand first posts the ongoing notification that a foreground
 * service needs, then registers the receiver once. The receiver stops this service after each
 * report, and onDestroy then unregisters it.
 */
package com.valbetro.app.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.IBinder
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import com.valbetro.app.AppConstants
import com.valbetro.app.R
import com.valbetro.app.receivers.PackageChangeReceiver

class PackageChangeListenerService: Service(){

    /**
     * The callback broadcasts PACKAGE_CHANGE_ACTION so that other components learn a change was
     * reported.
     */
    private val receiver = PackageChangeReceiver({ sendBroadcast(Intent(AppConstants.PACKAGE_CHANGE_ACTION)) })
    /**
     * Tracks registration so that repeated starts register only once and onDestroy unregisters
     * only a receiver that was actually registered.
     */
    private var registered = false

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        val channelId =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel("my_service", "My Background Service")
            } else {
                // If earlier version channel ID is not used
                ""
            }

        val notificationBuilder = NotificationCompat.Builder(this, channelId )
        val notification = notificationBuilder.setOngoing(true)
            .setSmallIcon(R.drawable.app_icon)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentTitle("Valbetro App Installation Monitoring")
            .setContentText("Monitoring any app install/uninstall in the background")
            .build()
        // BootReceiver may start this service with startForegroundService, which requires this
        // startForeground call. 101 is the id of the ongoing notification.
        startForeground(101, notification)

        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED)
        filter.addAction(Intent.ACTION_PACKAGE_ADDED)
        // Package broadcasts carry a package: data URI, so without this scheme the filter would
        // match none of them.
        filter.addDataScheme("package");


        // Registered on the first start only; a later start must not add a second delivery.
        try {
            if (!registered) registerReceiver(receiver, filter)
            // If registerReceiver throws, this line is skipped and the flag stays false, so the
            // next start tries again.
            registered = true
        } catch (e: Exception) {

        }
        // For current target SDKs the base implementation returns START_STICKY, which asks the
        // system to recreate the service after it is killed.
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * IMPORTANCE_NONE keeps this channel's notification silent. The id is returned so the caller
     * can pass it straight to the builder.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(channelId: String, channelName: String): String{
        val chan = NotificationChannel(channelId,
            channelName, NotificationManager.IMPORTANCE_NONE)
        chan.lightColor = Color.BLUE
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val manager = (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        manager.createNotificationChannel(chan)
        return channelId
    }

    override fun onDestroy() {
        if (registered) unregisterReceiver(receiver)
        super.onDestroy()
    }

    override fun stopService(name: Intent?): Boolean {
        return super.stopService(name)
    }
}
