/*
 * Tests the installed-package scan that App.onCreate runs on a first launch. With the preferences
 * cleared, onCreate saves the non-system packages held by Robolectric's shadow PackageManager,
 * with their install and update times as "yyyy-MM-dd HH:mm" text. A second onCreate leaves that
 * saved list as it was. The install helper builds the PackageInfo and ApplicationInfo, with flags
 * and times, that the scan reads.
 */
package com.valbetro.app

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * The application is cast to App so that onCreate can be called directly, more than once.
     */
    private val app = RuntimeEnvironment.getApplication() as App

    @Test
    fun firstStartSavesUserPackagesWithDatesAndLaterStartsKeepThem() {
        install("com.partner.shop", flags = 0, installed = 1_700_000_000_000, updated = 1_710_000_000_000)
        install("com.android.vendor.tool", flags = ApplicationInfo.FLAG_SYSTEM)
        // A first launch: nothing saved yet.
        app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE).edit().clear().commit()
        app.onCreate()

        val saved = App.getAppList(app).associateBy { it.packageName }
        // A package flagged FLAG_SYSTEM is left out of the saved list.
        assertFalse("com.android.vendor.tool" in saved)
        val shop = saved.getValue("com.partner.shop")
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm")
        // The expected strings are built with the same pattern, in this JVM's default time zone,
        // from the millisecond values passed to install.
        assertEquals(format.format(Date(1_700_000_000_000)), shop.installed)
        assertEquals(format.format(Date(1_710_000_000_000)), shop.lastModify)

        // The scan runs once: a package installed later is not added by the next start.
        install("com.partner.news", flags = 0)
        app.onCreate()
        // The names are compared as sets, so order does not matter. com.partner.news must not
        // appear.
        assertEquals(saved.keys, App.getAppList(app).map { it.packageName }.toSet())
    }

    /**
     * The times default to 0 for packages whose dates the test does not check.
     */
    private fun install(pkg: String, flags: Int, installed: Long = 0, updated: Long = 0) =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg; firstInstallTime = installed; lastUpdateTime = updated
            applicationInfo = ApplicationInfo().apply { packageName = pkg; this.flags = flags }
        })
}
