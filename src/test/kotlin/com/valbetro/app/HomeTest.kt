/*
 * Exercises the home screens against the test server. It covers splash, then welcome, then
 * MainActivity; the New and Installed lists, split by what the shadow PackageManager holds; the
 * notes on each Installed row; tab switching and the wallet balance; an unreachable API; the
 * recent-install flag; and the About screen. Each screen an activity starts is built from
 * shadowOf(...).nextStartedActivity, so every hop uses the Intent the app itself created. Lists
 * and balances load asynchronously, so checks go through eventually, which waits and then asserts
 * so that a failure prints expected against actual.
 */
package com.valbetro.app

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valbetro.app.activities.AboutActivity
import com.valbetro.app.activities.AccountBalanceActivity
import com.valbetro.app.activities.FacebookVerificationActivity
import com.valbetro.app.activities.MainActivity
import com.valbetro.app.activities.SplashActivity
import com.valbetro.app.activities.WelcomeActivity
import com.valbetro.app.api.API
import com.valbetro.app.api.APIClass
import com.valbetro.app.api.APIInterface
import com.valbetro.app.dialogs.ProgressHUD
import com.valbetro.app.fragments.AccountFragment
import com.valbetro.app.fragments.BaseTabFragment
import com.valbetro.app.fragments.TabAppListFragment
import com.valbetro.app.fragments.TransactionsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    companion object {
        /**
         * The server is started once for the whole class, before any test.
         */
        @BeforeClass @JvmStatic fun server() = TestSupport.startServer()
    }

    private val app = RuntimeEnvironment.getApplication()

    /**
     * AppConstants is shared by every test in the process, so the selected package is cleared
     * before each test.
     */
    @Before fun noPendingPush() { AppConstants.selectedAppPackage = "" }

    @Test
    fun startGoesThroughWelcomeToHomeListsSplitByInstalled() {
        install("com.partner.shop")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Advances the main looper's clock two seconds, so a delayed step that the splash posted
        // runs before its started Intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        // Setting up the welcome screen copies the occupations and incomes arrays from resources
        // into AppSettings, and the first income is "N/A".
        assertEquals(app.resources.getStringArray(R.array.occupations).toList(), AppSettings.getOccupationList())
        assertEquals(app.resources.getStringArray(R.array.incomes).toList(), AppSettings.getIncomesList())
        assertEquals("N/A", AppSettings.getIncomesList().first())

        welcome.findViewById<View>(R.id.btnGetStarted).performClick()
        // Get Started finishes the welcome screen as it starts MainActivity.
        assertTrue(welcome.isFinishing)
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(welcome).nextStartedActivity).setup().get()
        // Only com.partner.shop is installed, so the other four partner apps are under New, and
        // the shop is listed by its display name.
        eventually(listOf("RideX", "FoodNow", "WalletPlus", "NewsDaily")) { names(rows(main, R.id.recyclerView_New)) }
        eventually(listOf("ShopFast")) { names(rows(main, R.id.recyclerView_Installed)) }

        // A guest's wallet tap asks to register first.
        main.findViewById<View>(R.id.LLWallet).performClick()
        // No user is registered in this test, so the wallet sends the guest to
        // FacebookVerificationActivity rather than to the balance.
        assertEquals(FacebookVerificationActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun installedPageShowsNotThroughAppsflyerAndCallbackNotes() {
        val user = TestSupport.registerUser("1301001")
        // Tells the server that com.partner.shop was already installed before, which gives that
        // row its not_through_valbetro note.
        TestSupport.post("install_already", "device_token" to AppSettings.deviceToken, "mobile_number" to user.mobileNo!!,
            "country_code" to "+60", "project_id" to "com.partner.shop")
        listOf("com.partner.shop", "com.partner.x", "com.partner.food").forEach(::install)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        eventually(listOf("ShopFast", "RideX", "FoodNow")) { names(rows(main, R.id.recyclerView_Installed)) }
        eventually(listOf("WalletPlus", "NewsDaily")) { names(rows(main, R.id.recyclerView_New)) }

        // Destructuring needs at least three rows. Each row becomes a lookup from view id to
        // TextView, in the order the eventually check above confirmed.
        val (shop, ridex, food) = rows(main, R.id.recyclerView_Installed).map { row -> { id: Int -> row.findViewById<TextView>(id) } }
        assertEquals(app.getString(R.string.not_through_valbetro), shop(R.id.txtCouponCode).text.toString())
        // com.partner.x has no install record on the server, so its row shows the appslyer1 note
        // and a zero amount.
        assertEquals(app.getString(R.string.appslyer1), ridex(R.id.txtCouponCode).text.toString())
        assertEquals("+ RM0.00", ridex(R.id.txtAmount).text.toString())
        // The callback note is built as callback_1, then the app's display name, then callback_2,
        // and it is visible.
        assertEquals(app.getString(R.string.callback_1) + "FoodNow" + app.getString(R.string.callback_2), food(R.id.txtCouponCode).text.toString())
        assertEquals(View.VISIBLE, food(R.id.txtCouponCode).visibility)
    }

    @Test
    fun tabsSwitchScreensAndWalletShowsBalance() {
        val user = TestSupport.registerUser("1301002")
        // An install record with installation_status "1" for com.partner.food is what the wallet's
        // "RM 4.50" below reflects.
        TestSupport.post("install", "device_token" to AppSettings.deviceToken, "mobile_number" to user.mobileNo!!,
            "country_code" to "+60", "project_id" to "com.partner.food", "installation_status" to "1")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        val amount = main.findViewById<TextView>(R.id.amountInAccountView)
        eventually("RM 4.50") { amount.text.toString() }

        // The tabs are visited so that the loop ends on Home. Each click must set the title and
        // leave exactly one visible BaseTabFragment, of the expected class.
        for ((tab, title, fragment) in listOf(Triple(R.id.llWishList, "Transactions", TransactionsFragment::class.java),
            Triple(R.id.llProfile, "Account", AccountFragment::class.java), Triple(R.id.llHome, "Home", TabAppListFragment::class.java))) {
            main.findViewById<View>(tab).performClick()
            // Idling lets the fragment transaction the click posted run before the fragments are
            // inspected.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(title, main.findViewById<TextView>(R.id.title).text.toString())
            assertEquals(listOf(fragment), main.supportFragmentManager.fragments.filter { it is BaseTabFragment && !it.isHidden }.map { it.javaClass })
        }

        main.findViewById<View>(R.id.LLWallet).performClick()
        // For a registered user, the same wallet tap opens AccountBalanceActivity instead of the
        // verification screen.
        assertEquals(AccountBalanceActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // Recreated (e.g. after a configuration change), the screen holds the Home tab alone.
        val recreated = controller.recreate().get()
        // Unlike the loop above, hidden fragments are counted here too, so the recreated activity
        // must hold no other tab fragment at all.
        assertEquals(listOf(TabAppListFragment::class.java), recreated.supportFragmentManager.fragments.filterIsInstance<BaseTabFragment>().map { it.javaClass })
    }

    @Test
    fun listsThatCannotLoadStopTheProgressBar() {
        val online = API.api
        // ServerSocket(0) binds a free port and use closes it again, so nothing listens on that
        // port and every call is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        // API.api is swapped for a client pointed at the closed port. finally puts back the online
        // client, so later tests reach the server again.
        API.api = APIClass(Retrofit.Builder().baseUrl("http://127.0.0.1:$closedPort/")
            .addConverterFactory(GsonConverterFactory.create()).build().create(APIInterface::class.java))
        try {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // The latest dialog is the ProgressHUD that MainActivity shows while its lists load.
            val progress = ShadowDialog.getLatestDialog() as ProgressHUD
            TestSupport.waitFor { !progress.isShowing }
            // The failed load ends in this toast, and MainActivity stays open.
            assertEquals("We lost connection, please check.", ShadowToast.getTextOfLatestToast())
            assertFalse(main.isFinishing)
        } finally {
            API.api = online
        }
    }

    @Test
    fun recentInstallLeftForTheNextResumeWhenTheScreenCloses() {
        AppSettings.isRecentlyInstalled = true
        // The screen is created and destroyed without a lasting resume. Even 600 ms later the flag
        // is still set, so a later resume can still act on it, as InstallTrackingTest shows.
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertTrue(AppSettings.isRecentlyInstalled)
    }

    @Test
    fun aboutFromAccountTabShowsPackageVersion() {
        TestSupport.registerUser("1301003")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.llProfile).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<View>(R.id.tvAbout).performClick()
        val about = Robolectric.buildActivity(AboutActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The About screen is reached through the Account tab's tvAbout row and shows the version
        // label.
        assertEquals("Version 0.68", about.findViewById<TextView>(R.id.txtVersion).text.toString())
    }

    /**
     * No flags are set, so the package counts as a user app, not a system one.
     */
    private fun install(pkg: String) = shadowOf(app.packageManager).installPackage(
        PackageInfo().apply { packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg } })

    private fun <T> eventually(expected: T, actual: () -> T) {
        // runCatching swallows any failure from waitFor, so the final assertEquals reports
        // expected against actual instead.
        runCatching { TestSupport.waitFor { actual() == expected } }
        assertEquals(expected, actual())
    }

    private fun rows(activity: Activity, listId: Int) = TestSupport.rows(activity.findViewById(listId))

    private fun names(rows: List<View>) = rows.map { it.findViewById<TextView>(R.id.txtName).text.toString() }
}
