/*
 * Follows an install from the system broadcast through to the user's balance.
 * PackageChangeListenerService registers a PackageChangeReceiver. An ACTION_PACKAGE_ADDED
 * broadcast for a registered user leads to a server credit and a PACKAGE_CHANGE broadcast, and
 * MainActivity then shows the new balance and sets isRecentlyInstalled. A later resume turns to
 * the Installed page and clears that flag. For a guest, no install is posted and no PACKAGE_CHANGE
 * is sent, and BOOT_COMPLETED starts the service in the foreground. Before each test, the shared
 * selected package and recent-install flag are reset.
 */
package com.valbetro.app

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.valbetro.app.activities.MainActivity
import com.valbetro.app.receivers.PackageChangeReceiver
import com.valbetro.app.services.PackageChangeListenerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class InstallTrackingTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = TestSupport.startServer()
    }

    private val app = RuntimeEnvironment.getApplication()

    @Before fun reset() { AppConstants.selectedAppPackage = ""; AppSettings.isRecentlyInstalled = false }

    @Test
    fun installReportedByListenerRefreshesBalanceAndShowsInstalledPage() {
        TestSupport.registerUser("1302001")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        val amount = main.findViewById<TextView>(R.id.amountInAccountView)
        // Waiting for the starting balance first means the later change to RM 5.00 can only come
        // from this install.
        TestSupport.waitFor { amount.text.toString() == "RM 0.00" }

        startListener()
        // Creating and starting the service is what registers the PackageChangeReceiver with the
        // application.
        assertTrue(shadowOf(app).registeredReceivers.any { it.broadcastReceiver is PackageChangeReceiver })
        TestSupport.server.takeLog()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.partner.shop"; applicationInfo = ApplicationInfo().apply { packageName = "com.partner.shop" } })
        // The package data URI names com.partner.shop, which the shadow PackageManager now holds.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.partner.shop")))

        // The listener's PACKAGE_CHANGE reaches MainActivity, which shows the credited balance.
        eventually("RM 5.00") { amount.text.toString() }
        // The server's log must hold the credit line for ShopFast.
        assertTrue(TestSupport.server.takeLog().any { "credited RM 5.00 for installing ShopFast" in it })
        assertTrue(AppSettings.isRecentlyInstalled)

        // Back from the partner app: the home tab turns to the Installed page, once.
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        // Page 1 of the home ViewPager is the Installed page, and the flag is cleared so that the
        // switch happens only once.
        assertEquals(1, main.findViewById<ViewPager>(R.id.viewPager).currentItem)
        assertFalse(AppSettings.isRecentlyInstalled)
    }

    @Test
    fun guestInstallIsNotReported() {
        startListener()
        TestSupport.server.takeLog()
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.partner.shop")))
        // Waits up to 3000 for an install POST. runCatching turns the timeout into a failure
        // result, and a failure is the expected outcome here.
        val reported = runCatching { TestSupport.waitFor(3000) { TestSupport.server.takeLog().any { "POST install" in it } } }
        assertTrue(reported.isFailure)
        // The guest case also sends no PACKAGE_CHANGE broadcast, so no screen refreshes.
        assertFalse(shadowOf(app).broadcastIntents.any { it.action == AppConstants.PACKAGE_CHANGE_ACTION })
    }

    @Test
    fun bootCompletedStartsListenerInForeground() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Idling lets the boot receiver run and start the service.
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedService
        assertEquals(PackageChangeListenerService::class.java.name, started.component!!.className)
        // The start Intent carries STARTED_FROM_BACKGROUND set to true. The next check makes sure
        // only one service start was requested.
        assertTrue(started.getBooleanExtra(AppConstants.STARTED_FROM_BACKGROUND, false))
        assertNull(shadowOf(app).nextStartedService)
        // Started in the foreground, the service puts up its notification.
        val service = Robolectric.buildService(PackageChangeListenerService::class.java, started).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
    }

    private fun startListener() {
        // The controller is not kept. The service only has to be created and started so that its
        // receiver is registered.
        Robolectric.buildService(PackageChangeListenerService::class.java).create().startCommand(0, 1)
    }

    private fun <T> eventually(expected: T, actual: () -> T) {
        runCatching { TestSupport.waitFor { actual() == expected } }
        assertEquals(expected, actual())
    }
}
