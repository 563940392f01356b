/*
 * Reports an app install or full removal to the API, but only while the app is registered. It then
 * stops the listener service and runs an optional callback. The owning service supplies that
 * callback, and it runs only after the API call completes on the main thread. Any exception raised
 * while reading the intent or posting is swallowed.
 */
package com.valbetro.app.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.valbetro.app.AppSettings
import com.valbetro.app.api.API
import com.valbetro.app.api.SimpleAPICallback
import com.valbetro.app.services.PackageChangeListenerService
import com.google.gson.JsonElement

/**
 * packageChanged may be null, and then completion only stops the service and updates settings.
 */
class PackageChangeReceiver(var packageChanged: (() -> Unit)?) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        try {
            Log.d("package_Action", intent?.action)
            // For data "package:com.example", the text after the first colon gives "com.example".
            // If data is null, packageName is null and the later !! throws, which the catch
            // absorbs.
            val data = intent?.data?.toString()
            // The data URI has the form "package:<name>"
            val packageName = data?.substring(data.indexOf(":") + 1)

            // When the app is unregistered nothing is reported, so the service is not stopped and
            // the callback does not run.
            if(!AppSettings.isRegistered)
                return;

            if(Intent.ACTION_PACKAGE_FULLY_REMOVED == intent?.action){
                API.api?.postAppInstallStatus(context!!, packageName!!, false, object : SimpleAPICallback(){
                    override fun completeOnMain(response: JsonElement?) {
                        // Stopping the service here makes its onDestroy unregister this receiver
                        // after each reported change.
                        context.stopService(Intent(context, PackageChangeListenerService::class.java))
                        packageChanged?.invoke()
                    }
                })

            } else if(Intent.ACTION_PACKAGE_ADDED == intent?.action){
                API.api?.postAppInstallStatus(context!!, packageName!!, true, object : SimpleAPICallback(){
                    override fun completeOnMain(response: JsonElement?) {
                        context.stopService(Intent(context, PackageChangeListenerService::class.java))
                        // Only additions set isRecentlyInstalled; removals leave it as it was.
                        AppSettings.isRecentlyInstalled = true;
                        packageChanged?.invoke()
                    }
                })

            }
        } catch (e: Exception){

        }
    }

}
