/*
 * Checks push handling end to end. A data-only message given to the messaging service posts one
 * notification. The notification's tap intent opens WelcomeActivity, which records the message's
 * package and a notification-click flag in AppConstants and then starts Webview with the message's
 * url. A second test checks that a token refresh copies the Firebase token into AppSettings and
 * subscribes to the app's topic.
 */
package com.valbetro.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.webkit.WebView
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.valbetro.app.activities.Webview
import com.valbetro.app.activities.WelcomeActivity
import com.valbetro.app.services.MyFirebaseInstanceIDService
import com.valbetro.app.services.MyFirebaseMessagingService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * The Robolectric application, used to reach the NotificationManager whose shadow lists every
     * notification posted during the test.
     */
    private val app = RuntimeEnvironment.getApplication()

    // WelcomeActivity keeps the message's package for MainActivity; don't hand it to later tests.
    @After fun forgetPush() { AppConstants.selectedAppPackage = ""; AppConstants.notificationClick = false }

    @Test
    fun messageNotificationOpensWelcomeWhichOpensItsUrl() {
        // The service is built and created through Robolectric so it has a context. The message
        // carries only data keys, so the title and text on the notification must come from the
        // service reading them.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(mapOf(
            "title" to "New reward", "body" to "Try FoodNow today", "packagename" to "com.partner.food", "url" to "https://partner.example/food")))

        // single() fails on zero or several notifications, so one message must post exactly one.
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        assertEquals("New reward", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Try FoodNow today", notification.extras.getString(Notification.EXTRA_TEXT))
        // savedIntent is the Intent wrapped inside the notification's PendingIntent, which is what
        // a tap would launch.
        val tapped = shadowOf(notification.contentIntent).savedIntent
        assertEquals(WelcomeActivity::class.java.name, tapped.component!!.className)
        assertEquals("com.partner.food", tapped.getStringExtra("packagename"))
        // Keys the message doesn't carry are not handed on.
        assertFalse(tapped.hasExtra("updateapp") || tapped.hasExtra("goto"))

        // setup() runs create, start and resume, so WelcomeActivity has handled the tapped intent
        // before the asserts below.
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java, tapped).setup().get()
        assertEquals("com.partner.food", AppConstants.selectedAppPackage)
        assertTrue(AppConstants.notificationClick)
        val page = shadowOf(welcome).nextStartedActivity
        // The first read took the page intent off the queue; this second read being null shows
        // WelcomeActivity starts exactly one activity.
        assertNull(shadowOf(welcome).nextStartedActivity)
        // Webview is built from the intent WelcomeActivity started. The WebView shadow's last
        // loaded url proves the message's url reached the page unchanged.
        val webview = Robolectric.buildActivity(Webview::class.java, page).setup().get()
        assertEquals("https://partner.example/food", shadowOf(webview.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun tokenRefreshStoresRegistrationIdAndSubscribesToTopic() {
        Robolectric.buildService(MyFirebaseInstanceIDService::class.java).create().get().onTokenRefresh()
        // The expected value is whatever FirebaseInstanceId returns under the test runner, not a
        // fixed token.
        assertEquals(FirebaseInstanceId.getInstance().token, AppSettings.registration_id)
        // The topic subscribed to is the app's package name as a plain string.
        assertTrue("com.valbetro.app" in FirebaseMessaging.getInstance().topics)
    }
}
