/*
 * Robolectric tests of MainActivity's Account tab against the test server, which TestSupport
 * starts once per class. A registered email shows "(Not Verified)" with a resend button whose tap
 * makes the server log the mail. Sign-out clears the settings and opens WelcomeActivity. A guest's
 * edit tap asks to register. Users are registered through TestSupport and their profile is written
 * directly to the server. The server log is drained before each action and read afterwards to
 * check what was sent.
 */
package com.valbetro.app

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.valbetro.app.activities.*
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class AccountTabTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = TestSupport.startServer()
    }

    // Set by accountTab and read by later assertions about what the activity started or whether it
    // finished.
    private lateinit var main: MainActivity

    /** MainActivity with its Account tab tapped; for a registered user, after the profile refresh. */
    private fun accountTab(): View {
        // For a registered user the tab is opened only after the profile refresh has filled a
        // referral code. The Account tab is item 2 of main.adapter, and its view exists only once
        // the click has shown it.
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        if (AppSettings.isRegistered) TestSupport.waitFor { !AppSettings.user.referral_code.isNullOrEmpty() }
        main.findViewById<View>(R.id.llProfile).performClick()
        TestSupport.waitFor { main.adapter.getItem(2).view != null }
        return main.adapter.getItem(2).requireView()
    }

    // Registers the number, writes the email into the server profile, then stores the user with
    // that email in AppSettings, so app and server agree before the tab opens.
    private fun registerWithEmail(mobile: String, email: String) {
        val user = TestSupport.registerUser(mobile)
        TestSupport.post("update_profile", "device_token" to AppSettings.deviceToken, "mobile_number" to mobile,
            "country_code" to "+60", "email" to email, "monthly_income" to "Below RM2,000")
        AppSettings.user = user.apply { this.email = email }
    }

    @Test
    fun unverifiedEmailOffersTheResend() {
        registerWithEmail("188760001", "nora@mail.example")
        val tab = accountTab()
        assertEquals("nora@mail.example (Not Verified)", tab.findViewById<TextView>(R.id.userEmailView).text.toString())
        val resend = tab.findViewById<View>(R.id.resend_email)
        assertEquals(View.VISIBLE, resend.visibility)

        // Drains the log so the check below sees only what the resend produced.
        TestSupport.server.takeLog()
        resend.performClick()
        // The resend answers asynchronously, so the test waits for its toast before reading the
        // log.
        TestSupport.waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Verification email sent") == true }
        assertTrue(TestSupport.server.takeLog().any { it.startsWith("E-mail to nora@mail.example: verify at") })
    }

    @Test
    fun signOutClearsTheSettingsAndOpensWelcome() {
        // The welcome screen fills the profile option lists first, so the check after sign-out
        // shows they were cleared.
        Robolectric.buildActivity(WelcomeActivity::class.java).setup()
        registerWithEmail("188760002", "adam@mail.example")
        val tab = accountTab()
        TestSupport.server.takeLog()
        tab.findViewById<View>(R.id.signOut).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the main-thread work queued by confirming the sign-out dialog.
        shadowOf(Looper.getMainLooper()).idle()

        TestSupport.waitFor { main.isFinishing }
        assertTrue(TestSupport.server.takeLog().any { it.startsWith("signout adam@mail.example: unbound +60 188760002") })
        assertFalse(AppSettings.isRegistered)
        assertNull(AppSettings.user.mobileNo)
        // After sign-out the occupation list holds a single empty entry.
        assertEquals(listOf(""), AppSettings.getOccupationList())
        // Drains every started intent, since sign-out may start more than one; only the presence
        // of WelcomeActivity is asserted.
        val started = generateSequence { shadowOf(main).nextStartedActivity }.map { it.component?.className }.toList()
        assertTrue(started.contains(WelcomeActivity::class.java.name))
    }

    @Test
    fun guestEditProfileOpensRegistration() {
        // This test registers no user, so the edit icon only toasts not_registered and starts
        // FacebookVerificationActivity for a result.
        val tab = accountTab()
        tab.findViewById<View>(R.id.editIconView).performClick()
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.not_registered), ShadowToast.getTextOfLatestToast())
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(FacebookVerificationActivity::class.java.name, request.intent.component!!.className)
    }
}
