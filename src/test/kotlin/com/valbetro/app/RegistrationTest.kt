/*
 * Drives FacebookVerificationActivity against the test server. Any referral code entered is
 * checked before step 1 is shown. On the Google path, the number and the Google button open
 * sign-in for a result, and the test answers with an account built from JSON. If that number and
 * email are already registered, the screen finishes at once; otherwise step 2 waits for the
 * emailed code. Numbers lacking '+' are refused with a dialog. Phone auth accepts only the code
 * recorded for the number. registeredElsewhere sets up earlier users by posting straight to the
 * server under another device token.
 */
package com.valbetro.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.google.firebase.auth.PhoneAuthProvider
import com.valbetro.app.activities.FacebookVerificationActivity
import com.valbetro.app.TestSupport.shown
import com.valbetro.app.TestSupport.tap
import com.valbetro.app.TestSupport.type
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** FacebookVerificationActivity: referral check, Google sign-in with register_with_gmail, phone auth. */
@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = TestSupport.startServer()
    }

    private lateinit var screen: FacebookVerificationActivity

    private fun open() {
        val intent = Intent(RuntimeEnvironment.getApplication(), FacebookVerificationActivity::class.java)
        screen = Robolectric.buildActivity(FacebookVerificationActivity::class.java, intent).setup().get()
    }


    /** Step 1 (no referral code), the number, then Google's sign-in screen answers with [email]. */
    private fun signInWithGoogle(number: String, email: String) {
        // Tapping with the referral field empty moves on to step 1, where the number field is.
        screen.tap(R.id.sendNumberButton)
        screen.type(R.id.txtphonenumber, number)
        screen.tap(R.id.google_button)
        // nextStartedActivityForResult keeps the request code, so receiveResult can route the
        // answer back to the screen's onActivityResult.
        val signIn = shadowOf(screen).nextStartedActivityForResult
        // The email is written into both the account's email and its identifier, so each test's
        // account is distinct.
        val account = GoogleSignInAccount.zaa("""{"email":"$email","tokenId":"id-token","expirationTime":"4102444800",
            "obfuscatedIdentifier":"g-$email","grantedScopes":["email"]}""")
        // The result intent carries the account and a success status, and is returned with
        // RESULT_OK as a completed sign-in would be.
        val answer = Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
        shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_OK, answer)
    }

    /** Registration ends with the user stored, install_already accepted and RESULT_OK. */
    private fun assertRegistered(mobile: String, countryCode: String = "+60") {
        // Registration ends asynchronously, so the check waits for the screen to finish before
        // reading its result.
        TestSupport.waitFor { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertTrue(AppSettings.isRegistered)
        assertEquals(mobile, AppSettings.user.mobileNo)
        assertEquals(countryCode, AppSettings.user.countryCode)
        assertTrue(TestSupport.server.takeLog().any { it.startsWith("$countryCode $mobile already has") })
    }

    /** A user registered with [email] from another phone; returns its referral code. */
    private fun registeredElsewhere(mobile: String, email: String): String {
        // A different device token keeps this device's own token unregistered, so only the number
        // and email are known to the server.
        val other = "device_token" to "other-device-$mobile"
        val number = arrayOf("mobile_number" to mobile, "country_code" to "+60")
        TestSupport.post("register_with_gmail", other, *number, "email" to email)
        // The e-mailed code is read back from the server log and confirmed together with the
        // email.
        TestSupport.post("verify_code", other, "mobile_number" to mobile, "code" to TestSupport.lastSentCode(), "new_email" to email)
        // get_profile under the same device and number returns the new user's referral code, which
        // the referral test then enters.
        return TestSupport.post("get_profile", other, *number)["referral_code"].asString
    }

    @Test
    fun referralCodeIsCheckedBeforeStepOne() {
        open()
        // A code the server does not know: it is refused with a toast and step 1 stays hidden.
        screen.type(R.id.referral_codeEditText, "VBNOSUCH")
        screen.tap(R.id.sendNumberButton)
        TestSupport.waitFor { ShadowToast.getTextOfLatestToast() == "Invalid referral code" }
        assertFalse(screen.shown(R.id.step1))

        // A code owned by a real user is accepted and step 1 appears.
        screen.type(R.id.referral_codeEditText, registeredElsewhere("3102000001", "friend@example.com"))
        screen.tap(R.id.sendNumberButton)
        TestSupport.waitFor { screen.shown(R.id.step1) }
    }

    @Test
    fun numberWithoutPlusIsRefusedWithDialog() {
        open()
        screen.tap(R.id.sendNumberButton)
        screen.type(R.id.txtphonenumber, "60123456789")
        // "60123456789" lacks the leading '+', so the Google button shows the
        // invalid_mobile_number2 dialog instead of starting sign-in.
        screen.tap(R.id.google_button)
        // (Robolectric has no Play services: their own notice is shown beside, as on such a phone.)
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().single()
        assertTrue(dialog.isShowing)
        assertEquals(screen.getString(R.string.invalid_mobile_number2), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        // Null here shows sign-in was never started.
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun knownNumberAndEmailRegisterAtOnce() {
        // The number and email are registered before the screen opens, so the sign-in answer finds
        // both already known.
        registeredElsewhere("3102000002", "known@example.com")
        open()
        // "+603102000002" is split into country code "+60" and mobile "3102000002", the values
        // assertRegistered checks.
        signInWithGoogle("+603102000002", "known@example.com")
        assertRegistered("3102000002")
    }

    @Test
    fun newNumberRegistersWithEmailedCode() {
        open()
        // A three-digit calling code (Bangladesh) is split off whole.
        signInWithGoogle("+88003102000003", "new@example.com")
        // This number and email are new, so the server e-mails a code and the screen moves to step
        // 2 instead of finishing.
        TestSupport.waitFor { screen.shown(R.id.step2) }
        assertFalse(screen.isFinishing)
        screen.type(R.id.txtcode, TestSupport.lastSentCode())
        screen.tap(R.id.sendPhoneCode)
        // The calling code and mobile come from the split "+880" and "3102000003".
        assertRegistered("3102000003", "+880")
    }

    @Test
    fun phoneAuthSignsInOnlyWithTheSentCode() {
        open()
        screen.tap(R.id.sendNumberButton)
        // A one-digit calling code (Canada) is split off whole.
        screen.type(R.id.txtphonenumber, "+14165550104")
        // sendPhoneNumber starts phone auth for the typed number; the code sent for it is then
        // read back by number.
        screen.tap(R.id.sendPhoneNumber)
        val code = PhoneAuthProvider.lastCodeSentTo("+14165550104")!!
        // Step 2 is already visible without waiting, since the looper was idled by tap().
        assertTrue(screen.shown(R.id.step2))

        // One more than the sent code, wrapped to six digits, so it never matches: "000000"
        // becomes "000001".
        screen.type(R.id.txtcode, String.format("%06d", (code.toInt() + 1) % 1_000_000))
        screen.tap(R.id.sendPhoneCode)
        assertEquals("Verification failed", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)

        // Clears the earlier "Verification failed" toast, so the next check sees only toasts from
        // the correct code.
        ShadowToast.reset()
        screen.type(R.id.txtcode, code)
        screen.tap(R.id.sendPhoneCode)
        assertNotEquals("Verification failed", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.findViewById<View>(R.id.sendPhoneCode).isEnabled)
        // "+14165550104" splits into "+1" and "4165550104".
        assertRegistered("4165550104", "+1")
    }
}
