/*
 * Robolectric tests of AppDetailActivity, reached through the real lists of MainActivity and the
 * test server. A pushed package opens its detail once and only once. "Try now" records the try,
 * starts PackageChangeListenerService and opens the affiliate or store link. "Open" records the
 * open and launches an installed app. The detail shows three tabs and copies a promo code.
 * Activities the code starts are taken from the application's started-activity queue and built
 * with Robolectric, and the server log is polled for each expected request. reset clears the
 * selected package and drains the log before each test.
 */
package com.valbetro.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.valbetro.app.activities.AppDetailActivity
import com.valbetro.app.activities.MainActivity
import com.valbetro.app.activities.WelcomeActivity
import com.valbetro.app.services.PackageChangeListenerService
import org.junit.Assert.assertEquals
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

@RunWith(RobolectricTestRunner::class)
class AppDetailTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = TestSupport.startServer()
    }

    private val app = RuntimeEnvironment.getApplication()

    @Before fun reset() { AppConstants.selectedAppPackage = ""; TestSupport.server.takeLog() }

    @Test
    fun pushedPackageOpensItsDetailOnceTheListsLoad() {
        // Each test registers its own number, so server-side records of one test don't mix with
        // another's.
        TestSupport.registerUser("1303001")
        // The packagename extra stands in for a tapped push; tapping Get started then builds
        // MainActivity from the intent the welcome screen started.
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java,
            Intent(app, WelcomeActivity::class.java).putExtra("packagename", "com.partner.food")).setup().get()
        welcome.findViewById<View>(R.id.btnGetStarted).performClick()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(welcome).nextStartedActivity).setup()

        // The first activity started after the lists load must be the detail, and building it
        // clears selectedAppPackage.
        val detail = openDetail(awaitStarted())
        assertEquals("FoodNow", detail.findViewById<TextView>(R.id.txtName).text.toString())
        assertEquals("", AppConstants.selectedAppPackage)

        // Reloading the lists doesn't open it again.
        val lists = listOf(R.id.recyclerView_New, R.id.recyclerView_Installed).map { main.get().findViewById<RecyclerView>(it) }
        // Remembers each list's adapter. A reload installs new adapters, so once both differ both
        // lists have loaded again.
        val shown = lists.map { it.adapter }
        // Pausing and resuming triggers the lists' reload.
        main.pause().resume()
        TestSupport.waitFor { lists.indices.all { lists[it].adapter !== shown[it] } }
        // Nothing started after the reload, so the cleared package isn't opened a second time.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun tryNowRecordsTheTryStartsTheListenerAndOpensTheLink() {
        TestSupport.registerUser("1303002")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // One app has an affiliate link and one has none, whose link falls back to the store page;
        // both are opened from the New list.
        for ((name, link) in listOf("ShopFast" to "https://partner.example/shop/ref?src=valbetro",
                "WalletPlus" to "https://play.google.com/store/apps/details?id=com.partner.wallet")) {
            val action = openFromList(main, R.id.recyclerView_New, name).findViewById<TextView>(R.id.btnAction)
            assertEquals("Try now", action.text.toString())
            action.performClick()
            val opened = awaitStarted()
            // The link and the service both start from try_project's callback, so the server must
            // have logged the request.
            awaitLog("try_project on $name")
            assertEquals(PackageChangeListenerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(link, opened.dataString)
        }
    }

    @Test
    fun openRecordsTheOpenAndLaunchesTheInstalledApp() {
        TestSupport.registerUser("1303003")
        // Registers an installed package with a launcher activity, so the detail sees it as
        // installed and its launch intent resolves to this component.
        val launcher = ComponentName("com.partner.news", "com.partner.news.Home")
        shadowOf(app.packageManager).run {
            installPackage(PackageInfo().apply { packageName = launcher.packageName; applicationInfo = ApplicationInfo().apply { packageName = launcher.packageName } })
            addActivityIfNotPresent(launcher)
            addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The installed app is looked for in the Installed list, and its button reads "Open".
        val action = openFromList(main, R.id.recyclerView_Installed, "NewsDaily").findViewById<TextView>(R.id.btnAction)
        assertEquals("Open", action.text.toString())
        action.performClick()
        assertEquals(launcher, awaitStarted().component)
        awaitLog("open_project on NewsDaily")
    }

    @Test
    fun detailShowsItsTabsAndCopiesAPromoCode() {
        TestSupport.registerUser("1303004")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val detail = openFromList(main, R.id.recyclerView_New, "FoodNow")
        // Taken from AppConstants.apps, the same list the detail screen reads its model from.
        val model = AppConstants.apps.first { it.name == "FoodNow" }

        val tabs = detail.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("Description", "Terms", "More Info"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val pager = detail.findViewById<ViewPager>(R.id.tabPager)
        // Each page's view exists only after the pager has moved to it and the main looper has
        // run. All three tab fragments put their text in a view with the same id.
        val pages = (0 until 3).map {
            pager.currentItem = it
            shadowOf(Looper.getMainLooper()).idle()
            (pager.adapter as TabAdapter).getItem(it).requireView().findViewById<TextView>(R.id.txtRewardSteps).text.toString()
        }
        // The tab order maps to reward_steps, then terms_of_use, then more_info.
        assertEquals(listOf(model.reward_steps, model.terms_of_use, model.more_info), pages)

        val promo = detail.findViewById<LinearLayout>(R.id.promoCodesContainer).getChildAt(0)
        assertEquals("FOODFREE", promo.findViewById<TextView>(R.id.txtPromoCode).text.toString())
        promo.findViewById<View>(R.id.btnCopyPromo).performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("FOODFREE", clipboard.primaryClip!!.getItemAt(0).text.toString())
        awaitLog("promocodes_copy FOODFREE on FoodNow")
    }

    /** Taps the list row of [name], as a user does, and opens the detail it starts. */
    private fun openFromList(main: Activity, listId: Int, name: String): AppDetailActivity {
        // The New list's load may open a selected package's detail too: tap only once it has loaded.
        TestSupport.waitFor { rows(main, R.id.recyclerView_New).isNotEmpty() }
        var row: View? = null
        // If the wait gives up by throwing, runCatching absorbs it, and row!! below fails instead.
        runCatching { TestSupport.waitFor { row = rows(main, listId).find { it.findViewById<TextView>(R.id.txtName).text == name }; row != null } }
        row!!.performClick()
        return openDetail(awaitStarted())
    }

    private fun openDetail(intent: Intent): AppDetailActivity {
        assertEquals(AppDetailActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(AppDetailActivity::class.java, intent).setup().get()
    }

    /**
     * Polls the application's queue; each poll consumes an entry, so the returned intent is the
     * next one started.
     */
    private fun awaitStarted(): Intent {
        var next: Intent? = null
        TestSupport.waitFor { next = shadowOf(app).nextStartedActivity; next != null }
        return next!!
    }

    /**
     * takeLog drains the log, so lines are gathered across polls, and the assert message lists
     * everything seen if the line never came.
     */
    private fun awaitLog(line: String) {
        val seen = mutableListOf<String>()
        runCatching { TestSupport.waitFor { seen += TestSupport.server.takeLog(); seen.any { line in it } } }
        assertTrue("no '$line' in $seen", seen.any { line in it })
    }

    /**
     * Reads the rows of the list with that id through TestSupport.rows.
     */
    private fun rows(activity: Activity, listId: Int) = TestSupport.rows(activity.findViewById(listId))
}
