/*
 * Drives BankAccountSelectionActivity against the test server. A filled form is saved, the screen
 * finishes, and the server's get_profile returns the four stored bank fields. An incomplete form
 * names the first missing field on each save. Spinner picks go through pickBank, which idles the
 * main looper so the selection reaches the activity before the next step. The class turns on
 * Robolectric's real spinner selection for its own tests and clears the property afterwards, so
 * other test classes keep the default.
 */
package com.valbetro.app

import android.os.Looper
import android.view.View
import android.widget.*
import com.valbetro.app.TestSupport.saveSays
import com.valbetro.app.TestSupport.type
import com.valbetro.app.activities.BankAccountSelectionActivity
import org.junit.AfterClass
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BankAccountTest {
    companion object {
        private const val REAL_SPINNER = "robolectric.useRealSpinnerSelection"

        // Robolectric's Spinner otherwise hands setSelection(-1) (no stored bank) to the listener; a device doesn't.
        @BeforeClass @JvmStatic fun setUp() { TestSupport.startServer(); System.setProperty(REAL_SPINNER, "true") }
        @AfterClass @JvmStatic fun tearDown() { System.clearProperty(REAL_SPINNER) }
    }

    /**
     * setSelection alone does not notify the listener until the looper runs, so every pick in
     * these tests goes through this helper.
     */
    private fun BankAccountSelectionActivity.pickBank(position: Int) {
        findViewById<Spinner>(R.id.banksListView).setSelection(position)
        shadowOf(Looper.getMainLooper()).idle() // layout reports the selection
    }

    @Test
    fun savedDetailsReachTheServer() {
        val user = TestSupport.registerUser("188750001")
        val screen = Robolectric.buildActivity(BankAccountSelectionActivity::class.java).setup().get()
        // Position 3 is the bank whose name the get_profile check below expects as bank_name.
        screen.pickBank(3)
        screen.type(R.id.accountNumberView, "1234567890")
        screen.type(R.id.accountNameView, "Siti Aminah")
        screen.type(R.id.icNumberView, "900101-14-5678")
        screen.findViewById<View>(R.id.saveButton).performClick()

        // The save completes asynchronously, so the toast and hasBankAccount are only checked once
        // the screen is finishing.
        TestSupport.waitFor { screen.isFinishing }
        assertEquals("Bank details saved", ShadowToast.getTextOfLatestToast())
        assertTrue(AppSettings.hasBankAccount)
        // Reads back from the server with the same device token, mobile number and country code
        // the registration used.
        val profile = TestSupport.post("get_profile", "device_token" to AppSettings.deviceToken,
            "mobile_number" to user.mobileNo!!, "country_code" to user.countryCode!!)
        // The expected values are listed in the same order as the response keys mapped just below.
        assertEquals(listOf("AmBank", "1234567890", "Siti Aminah", "900101-14-5678"),
            listOf("bank_name", "account_number", "account_name", "ic_number").map { profile[it].asString })
    }

    @Test
    fun firstMissingFieldIsNamed() {
        TestSupport.registerUser("188750002")
        val controller = Robolectric.buildActivity(BankAccountSelectionActivity::class.java).setup()
        val screen = controller.get()

        // Filled in the checks' order, each save names the next missing field.
        screen.saveSays(R.string.error_bank)
        // Position 1 is any real bank. It clears the bank error, so the next save moves on to the
        // account number.
        screen.pickBank(1)
        screen.saveSays(R.string.error_account_number)
        screen.type(R.id.accountNumberView, "1234567890")
        // An account name of only spaces counts as missing.
        screen.type(R.id.accountNameView, "  ")
        screen.saveSays(R.string.error_account_name)
        screen.type(R.id.accountNameView, "Siti Aminah")
        screen.saveSays(R.string.error_ic_number)
        // After only failed saves, nothing is stored and the screen stays open.
        assertTrue(!AppSettings.hasBankAccount && !screen.isFinishing)

        // Stopped, the screen leaves no PROFILE_UPDATE receiver registered.
        controller.pause().stop()
        assertTrue(shadowOf(screen.application).registeredReceivers.none { it.intentFilter.hasAction("PROFILE_UPDATE") })
    }
}
