/*
 * Robolectric tests of the two account screens. FacebookTokenActivity shows the logged-in
 * account's id, phone and email, and on its button logs out and finishes. FacebookErrorActivity
 * shows an error passed in its extra, or R.string.na without one, and on logout starts
 * MainActivity. The tests log in through AccountKit.logIn, so the @After logOut stops one test's
 * session from reaching the next.
 */
package com.valbetro.app

import android.content.Intent
import android.widget.TextView
import com.facebook.accountkit.Account
import com.facebook.accountkit.AccountKit
import com.facebook.accountkit.AccountKitError
import com.facebook.accountkit.PhoneNumber
import com.valbetro.app.activities.FacebookErrorActivity
import com.valbetro.app.activities.FacebookTokenActivity
import com.valbetro.app.activities.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountKitScreensTest {
    /**
     * A getter, so each use reads the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Builds a fresh account each call with id "ak-1001", country code "60", number "123456789"
     * and an email.
     */
    private fun account() = Account("ak-1001", PhoneNumber("60", "123456789"), "ak@example.com")

    @After fun logOut() = AccountKit.logOut()

    @Test
    fun tokenScreenShowsTheAccountAndLogsOut() {
        AccountKit.logIn(account())
        val screen = Robolectric.buildActivity(FacebookTokenActivity::class.java).setup().get()
        assertEquals("ak-1001", screen.findViewById<TextView>(R.id.user_id).text.toString())
        // The country code and number are shown with a leading plus and a space between them.
        assertEquals("+60 123456789", screen.findViewById<TextView>(R.id.user_phone).text.toString())
        assertEquals("ak@example.com", screen.findViewById<TextView>(R.id.user_email).text.toString())

        screen.findViewById<TextView>(R.id.log_out_button).performClick()
        assertNull(AccountKit.getCurrentAccessToken())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun errorScreenShowsTheErrorOrNaAndLogsOutToMain() {
        val error = AccountKitError(AccountKitError.Type.LOGIN_INVALIDATED, "Code expired")
        // The error travels under the extra key the screen reads. Its shown text is the type name,
        // a colon and the message.
        val withError = Intent(app, FacebookErrorActivity::class.java).putExtra("HELLO_TOKEN_ACTIVITY_ERROR_EXTRA", error)
        val shown = Robolectric.buildActivity(FacebookErrorActivity::class.java, withError).setup().get()
        assertEquals("LOGIN_INVALIDATED: Code expired", shown.findViewById<TextView>(R.id.error).text.toString())

        AccountKit.logIn(account())
        // Built without the extra, so the screen falls back to R.string.na even though an account
        // is logged in.
        val screen = Robolectric.buildActivity(FacebookErrorActivity::class.java).setup().get()
        assertEquals(screen.getString(R.string.na), screen.findViewById<TextView>(R.id.error).text.toString())
        screen.findViewById<TextView>(R.id.log_out_button).performClick()
        assertNull(AccountKit.getCurrentAccessToken())
        // Logging out here leaves the next started activity as MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }
}
