package com.valbetro.app.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import com.valbetro.app.App
import java.io.File

/**
 * Contains useful  handy functions to be accessed anywhere in the app.
 *
 */
object Utils {


    /**
     * Converts density indepedent pixels to pixels
     * @param dp density indepedent pixels
     * @return pixels
     */
    fun toPixel(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density


    /**
     * Converts pixels to density indepedent pixels.
     * @param pixel integer value of a pixel
     * @return density independent pixel
     */
    fun toDp(context: Context, pixel: Float): Float = pixel / context.resources.displayMetrics.density


    /**
     * Checks if oreo or later
     * @return boolean
     */
    fun hasOreo(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    /**
     * ANDROID_ID is read straight from Settings.Secure, so the same value comes back on every
     * call.
     */
    fun generateDeviceToken(context: Context): String = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    fun logException(e: Exception) {
        // Stack traces print only when App.isInDebugMode() is true; otherwise the exception is
        // dropped silently.
        if (App.isInDebugMode()) {
            e.printStackTrace()
        }
    }

    fun getAppFirstInstallTime(context: Context): Long {
        var timeStamp = 0L
        try {
            timeStamp = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
            } else {
                val appInfo = context.packageManager.getApplicationInfo(context.packageName, 0)
                // On FROYO and earlier, the modification time of the APK at sourceDir stands in
                // for the install time, in milliseconds since the epoch.
                File(appInfo.sourceDir).lastModified()
            }
        } catch (e: PackageManager.NameNotFoundException) {

        }

        // Stays 0 when the package lookup throws NameNotFoundException.
        return timeStamp
    }

    fun isPackageInstalled(packageName: String, packageManager: PackageManager): Boolean {
        return try {
            // The returned info is ignored; only whether the lookup throws decides the result.
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

    }

}
