/*
 * Starts the package-watching service after the device finishes booting and ignores every other
 * broadcast action.
 */
package com.valbetro.app.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.valbetro.app.AppConstants
import com.valbetro.app.services.PackageChangeListenerService
import com.valbetro.app.utils.Utils

class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) {
            return
        }

        // When Utils.hasOreo() holds, the start goes through startForegroundService with a flag
        // extra, and that service must call startForeground, which its onStartCommand does.
        if (Utils.hasOreo()) {
            val serviceIntent = Intent(context, PackageChangeListenerService::class.java)
            serviceIntent.putExtra(AppConstants.STARTED_FROM_BACKGROUND, true)

            context?.startForegroundService(serviceIntent)
        } else {
            context?.startService(Intent(context, PackageChangeListenerService::class.java))
        }
    }

}
