/*
 * Drives RegisterNumberActivity against the server TestSupport starts. The happy path picks a
 * country through the picker's search and enters a number. Proceed swaps the number container for
 * the code container. The user then enters the code the server logged, and the screen finishes
 * with RESULT_OK and the user stored in AppSettings. The second test walks through the refusals:
 * no country code, an empty SMS code and a wrong code, each answered with a toast and no
 * registration.
 */
package com.valbetro.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valbetro.app.activities.RegisterNumberActivity
import com.valbetro.app.dialogs.ProgressHUD
import com.valbetro.app.dialogs.SelectCountryCodeDialog
import com.valbetro.app.TestSupport.shown
import com.valbetro.app.TestSupport.tap
import com.valbetro.app.TestSupport.type
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/** RegisterNumberActivity: country picker, number -> register, SMS code -> verify_mobile_number. */
@RunWith(RobolectricTestRunner::class)
class RegisterNumberTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = TestSupport.startServer()
    }

    /**
     * Assigned by open(); every test calls open() before touching the screen.
     */
    private lateinit var screen: RegisterNumberActivity

    private fun open() {
        val intent = Intent(RuntimeEnvironment.getApplication(), RegisterNumberActivity::class.java)
        screen = Robolectric.buildActivity(RegisterNumberActivity::class.java, intent).setup().get()
    }


    /** The picker's rows as shown: "name (ISO) +code". */
    private fun rows(list: RecyclerView): List<Pair<String, View>> =
        TestSupport.rows(list).map { row ->
            val text = listOf(R.id.countryNameView, R.id.countryCodeView, R.id.countryPhoneCodeView)
                .joinToString(" ") { row.findViewById<TextView>(it).text }
            // Pairs the displayed text with its row view, so the click goes to the row that was
            // matched by text.
            text to row
        }

    /** Picks Malaysia through the picker's search, as a user would. */
    private fun pickMalaysia() {
        screen.tap(R.id.countryCodeView)
        val dialog = ShadowDialog.getLatestDialog() as SelectCountryCodeDialog
        val list = dialog.findViewById<RecyclerView>(R.id.countryCodeList)!!
        // More than twenty rows before filtering shows the full country list was loaded.
        assertTrue(rows(list).size > 20)
        // setQuery with submit false filters as typing would. After that, "malay" must leave
        // exactly one row.
        dialog.findViewById<SearchView>(R.id.search)!!.setQuery("malay", false)
        val found = rows(list)
        assertEquals(listOf("Malaysia (MY) +60"), found.map { it.first })
        found.single().second.performClick()
        // The dialog dismissal and the field update are posted to the main looper, so it is idled
        // before they are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertEquals("+60", screen.findViewById<EditText>(R.id.countryCodeView).text.toString())
    }

    @Test
    fun numberThenSmsCodeRegisters() {
        open()
        pickMalaysia()
        // The number is typed without a country prefix or leading zero and is stored exactly as
        // typed, as the check on mobileNo below shows.
        screen.type(R.id.numberEditText, "3103000001")
        screen.tap(R.id.proceedButton)
        // The register call runs over HTTP off the main thread, so waitFor polls and idles the
        // looper until the code step appears.
        TestSupport.waitFor { screen.shown(R.id.codeContainer) }
        assertFalse(screen.shown(R.id.numberContainer))

        // The code is read from the server's log, the only place the "sent" SMS code can be seen.
        screen.type(R.id.codeEditText, TestSupport.lastSentCode())
        screen.type(R.id.referral_codeEditText, "VBFRIEND\n")
        // performClick() is used here rather than tap(), so the looper is not idled and the
        // progress dialog is still showing when checked.
        screen.findViewById<View>(R.id.sendCodeButton).performClick()
        // The number step's progress bar was hidden; the code step shows one again.
        assertTrue((ShadowDialog.getLatestDialog() as ProgressHUD).isShowing)
        TestSupport.waitFor { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertTrue(AppSettings.isRegistered)
        assertEquals("3103000001", AppSettings.user.mobileNo)
        assertEquals("+60", AppSettings.user.countryCode)
        // The server log shows that the app followed verification with a request the server
        // records as "already has" for this number.
        assertTrue(TestSupport.server.takeLog().any { it.startsWith("+60 3103000001 already has") })
    }

    @Test
    fun missingFieldsAndWrongCodeAreRefused() {
        open()
        // No country was picked yet, so proceed must be refused with a toast and the button left
        // enabled.
        screen.type(R.id.numberEditText, "3103000002")
        screen.tap(R.id.proceedButton)
        assertEquals("Please enter your country code and mobile number", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.findViewById<View>(R.id.proceedButton).isEnabled)

        pickMalaysia()
        // The number typed earlier stays in the field, so only the country code was missing.
        screen.tap(R.id.proceedButton)
        TestSupport.waitFor { screen.shown(R.id.codeContainer) }
        screen.tap(R.id.sendCodeButton)
        assertEquals("Please enter code you've received in SMS", ShadowToast.getTextOfLatestToast())

        val code = TestSupport.lastSentCode()
        // One more than the sent code, wrapped to six digits: "123456" becomes "123457" and
        // "999999" becomes "000000", so the code sent is never the one typed.
        screen.type(R.id.codeEditText, String.format("%06d", (code.toInt() + 1) % 1_000_000))
        screen.tap(R.id.sendCodeButton)
        // The wrong code is refused by the server, so the toast only comes after the HTTP round
        // trip.
        TestSupport.waitFor { ShadowToast.getTextOfLatestToast() == "Invalid verification code" }
        assertFalse(screen.isFinishing)
        assertFalse(AppSettings.isRegistered)
    }
}
