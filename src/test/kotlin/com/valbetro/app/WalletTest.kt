/*
 * Robolectric tests for the wallet screen's cash-out button and terms link, run against a test
 * server started once for the class. Each test builds its own AccountBalanceActivity and sets the
 * AppSettings flags and cached user that the button reads. It then clicks and checks the toasts,
 * dialogs and started activities, and sometimes the server's profile.
 */
package com.valbetro.app

import android.app.Activity
import android.content.Intent
import android.widget.*
import androidx.appcompat.app.AlertDialog
import com.valbetro.app.activities.*
import com.valbetro.app.models.User
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class WalletTest {
    companion object {
        /**
         * Runs once, before any test of the class.
         */
        @BeforeClass @JvmStatic fun server() = TestSupport.startServer()
    }

    // Identifies the user the way the wallet's requests do. It throws if the user has no mobile
    // number or country code.
    private fun who(user: User) =
        arrayOf("device_token" to AppSettings.deviceToken, "mobile_number" to user.mobileNo!!, "country_code" to user.countryCode!!)

    // setup() takes the activity through create, start and resume, so its views can be found and
    // clicked at once.
    private fun wallet() = Robolectric.buildActivity(AccountBalanceActivity::class.java).setup().get()
    private fun string(id: Int) = org.robolectric.RuntimeEnvironment.getApplication().getString(id)

    @Test
    fun cashOutMovesTheBalanceToPending() {
        val user = TestSupport.registerUser("188740001")
        for (pkg in listOf("com.partner.shop", "com.partner.wallet"))
            // The installs and profile update give the user a balance on the server. The test
            // checks only where it ends up: 11.00 pending.
            TestSupport.post("install", *who(user), "project_id" to pkg, "installation_status" to "1")
        TestSupport.post("update_profile", *who(user), "email" to "siti@mail.example", "monthly_income" to "Below RM2,000")
        AppSettings.setHasBankAccount(true)
        // The server's profile stored, as MainActivity's refresh does.
        val stored = TestSupport.post("get_profile", *who(user))
        // The wallet checks the cached AppSettings.user, not the server, so the email and balances
        // are copied in before the click.
        AppSettings.user = user.apply {
            email = stored["email"].asString
            available_cashout = stored["available_cashout"].asString
            pending_cashout = stored["pending_cashout"].asString
        }

        wallet().findViewById<Button>(R.id.btnCashOut).performClick()
        // The cash-out answers asynchronously, and waiting for an AlertDialog skips the plain
        // progress dialog shown first.
        TestSupport.waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)
        assertEquals(string(R.string.cashout_processing), message.text.toString())
        val profile = TestSupport.post("get_profile", *who(user))
        // Available falls to 0.00 while pending holds 11.00, so the whole balance moved.
        assertEquals("0.00", profile["available_cashout"].asString)
        assertEquals("11.00", profile["pending_cashout"].asString)
    }

    @Test
    fun eachCashOutRefusal() {
        // Each step clears one refusal, so the checks are met in order: registration, bank
        // account, email, then the RM 10 minimum.
        val wallet = wallet()
        val button = wallet.findViewById<Button>(R.id.btnCashOut)

        button.performClick()
        assertEquals(string(R.string.not_registered), ShadowToast.getTextOfLatestToast())
        // Unregistered, the wallet starts Facebook verification for a result; the replay test
        // answers that request.
        assertEquals(FacebookVerificationActivity::class.java.name, shadowOf(wallet).nextStartedActivityForResult.intent.component!!.className)

        AppSettings.setRegistered(true)
        button.performClick()
        assertEquals(string(R.string.add_payment_details_first), ShadowToast.getTextOfLatestToast())
        assertEquals(BankAccountSelectionActivity::class.java.name, shadowOf(wallet).nextStartedActivity.component!!.className)

        AppSettings.setHasBankAccount(true)
        // An empty email is refused even with 25.00 available.
        AppSettings.user = User("Siti", "").apply { available_cashout = "25.00" }
        button.performClick()
        assertEquals("You need to add an email address in your profile", ShadowToast.getTextOfLatestToast())

        // 9.99 is just under the minimum of 10.
        AppSettings.user = User("Siti", "siti@mail.example").apply { available_cashout = "9.99" }
        button.performClick()
        assertEquals(string(R.string.less_than_ten), ShadowToast.getTextOfLatestToast())

        // A balance that the profile refresh has not loaded yet counts as 0.
        ShadowToast.reset()
        // The reset keeps the assertion from passing on the previous toast, which had the same
        // text.
        AppSettings.user = User("Siti", "siti@mail.example")
        button.performClick()
        assertEquals(string(R.string.less_than_ten), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cashOutRefusedByTheServerLeavesTheButtonEnabled() {
        val user = TestSupport.registerUser("188740002")
        AppSettings.setHasBankAccount(true)
        // The app's cached balance says 12 while the server holds nothing available.
        AppSettings.user = user.apply { email = "ali@mail.example"; available_cashout = "12.00"; pending_cashout = "0" }
        val button = wallet().findViewById<Button>(R.id.btnCashOut)

        // The cached 12.00 passes the local minimum check, so the request reaches the server.
        button.performClick()
        // The button turns off as soon as the request starts.
        assertTrue(!button.isEnabled)
        val progress = ShadowDialog.getLatestDialog()
        // The latest dialog is the progress one, and its closing marks the server's answer.
        TestSupport.waitFor { !progress.isShowing }
        // The refusal text comes from the server, not from the app's strings.
        assertEquals("Minimum cash out is RM 10", ShadowToast.getTextOfLatestToast())
        assertTrue(button.isEnabled)
    }

    @Test
    fun registeringFromTheWalletReplaysTheCashOut() {
        val wallet = wallet()
        wallet.findViewById<Button>(R.id.btnCashOut).performClick()
        val request = shadowOf(wallet).nextStartedActivityForResult

        TestSupport.registerUser("188740003")
        // RESULT_OK, delivered after registering, makes the wallet replay the original click.
        shadowOf(wallet).receiveResult(request.intent, Activity.RESULT_OK, Intent())

        assertTrue(ShadowToast.showedToast("Registered successfully"))
        // The replayed click goes on past registration: no bank account yet.
        assertEquals(BankAccountSelectionActivity::class.java.name, shadowOf(wallet).nextStartedActivity.component!!.className)
        assertEquals(string(R.string.add_payment_details_first), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun termsLinkOpensTheWebPage() {
        val wallet = wallet()
        wallet.findViewById<TextView>(R.id.btntnc).performClick()
        val page = shadowOf(wallet).nextStartedActivity
        assertEquals(Webview::class.java.name, page.component!!.className)
        // The terms page URL travels to Webview as the "url" extra.
        assertEquals("https://shop.example/terms-conditions/", page.getStringExtra("url"))
    }
}
