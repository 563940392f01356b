/*
 * Checks MainActivity's Transactions tab for a user created with direct server posts: two credited
 * installs and a pending cash-out. The list shows a heading row, the transactions, a cash-out
 * heading and the cash-out. Amounts and times are formatted, and the cash-out's status icon is
 * loaded with Glide. The server never marks an entry waived, so the adapter's own list is changed
 * through reflection to check waived styling and how reused holders reset. The second test checks
 * the formatting and heading rules of Transaction and CashOut directly.
 */
package com.valbetro.app

import android.graphics.Paint
import android.view.View
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.request.SingleRequest
import com.valbetro.app.activities.MainActivity
import com.valbetro.app.models.CashOut
import com.valbetro.app.models.Transaction
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class TransactionsTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = TestSupport.startServer()
    }

    /** A registered user with two credited downloads (RM 5, RM 6) and their cash-out pending. */
    private fun userWithHistory(mobile: String) {
        // Registers the number under this device's token and stores the user, so MainActivity
        // loads this user's history.
        TestSupport.registerUser(mobile)
        val who = arrayOf("device_token" to AppSettings.deviceToken, "mobile_number" to mobile, "country_code" to "+60")
        for (pkg in listOf("com.partner.shop", "com.partner.wallet"))
            TestSupport.post("install", *who, "project_id" to pkg, "installation_status" to "1")
        // The cash-out is posted after both installs, so it covers their total: 5 + 6 = 11, shown
        // as "RM 11.00".
        TestSupport.post("cashout", *who)
    }

    /** MainActivity's Transactions tab, opened after the profile refresh, with its list laid out. */
    private fun openTab(): RecyclerView {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The profile refresh fills in the referral code; the tab is opened only after that.
        TestSupport.waitFor { !AppSettings.user.referral_code.isNullOrEmpty() }
        main.findViewById<View>(R.id.llWishList).performClick()
        val tab = main.adapter.getItem(1)
        // Five items: the history heading, two transactions, the cash-out heading and one
        // cash-out.
        TestSupport.waitFor { tab.view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.itemCount == 5 }
        val list = tab.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // measure(0, 0) is UNSPECIFIED in both directions, so the list takes its full content
        // height. Laying it out at that height gives all five rows view holders, which row()
        // requires.
        list.measure(0, 0)
        list.layout(0, 0, 1080, list.measuredHeight)
        return list
    }

    private fun RecyclerView.row(position: Int) = findViewHolderForAdapterPosition(position)!!.itemView
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun listShowsHeadingsRowsStatusIconAndWaivedAmounts() {
        userWithHistory("188730001")
        val list = openTab()

        assertEquals(context().getString(R.string.transactions_history), list.row(0).text(R.id.nameView))
        assertEquals("ShopFast", list.row(1).text(R.id.nameView))
        assertEquals("RM 5.00", list.row(1).text(R.id.amountView))
        // Only the shape yyyy-MM-dd HH:mm:ss is checked, because the server sets the time.
        assertTrue(list.row(1).text(R.id.timeView).matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
        assertEquals(context().getString(R.string.cashout_history), list.row(3).text(R.id.nameView))
        assertEquals("Cash out (pending)", list.row(4).text(R.id.nameView))
        assertEquals("RM 11.00", list.row(4).text(R.id.amountView))

        val icon = list.row(4).findViewById<ImageView>(R.id.imageView)
        // The icon Glide loaded into the row: its request's model is the drawable's resource id.
        val request = icon.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag) as SingleRequest<*>
        // Waits for Glide to finish the request, then reads its private model field, which holds
        // the resource id that was loaded.
        TestSupport.waitFor { request.isComplete }
        val model = SingleRequest::class.java.getDeclaredField("model").apply { isAccessible = true }.get(request)
        assertEquals(R.drawable.ic_baseline_check_circle_outline_24, model)

        // The stand-in server never marks an entry waived: a row it returned is waived here and bound
        // through the list's adapter, then the holder is reused for a row that isn't.
        @Suppress("UNCHECKED_CAST") val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Reads the adapter's own list, so marking row 1 waived changes what binding position 1
        // shows.
        @Suppress("UNCHECKED_CAST") val rows = adapter.javaClass.getDeclaredField("transactionsToDisplay")
            .apply { isAccessible = true }.get(adapter) as List<Transaction>
        rows[1].set_waived(true)
        // One holder is bound to several positions in turn, as recycling would do, to show that
        // each bind resets what the previous one set.
        val holder = adapter.createViewHolder(list, 0)
        val amount = holder.itemView.findViewById<TextView>(R.id.amountView)
        adapter.bindViewHolder(holder, 1)
        assertEquals("RM 5.00 (waived)", amount.text.toString())
        assertTrue(amount.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        // Binding an unwaived row removes both the "(waived)" suffix and the strike-through.
        adapter.bindViewHolder(holder, 2)
        assertEquals("RM 6.00", amount.text.toString())
        assertFalse(amount.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        // A holder that showed a heading shows the date again for a row.
        adapter.bindViewHolder(holder, 3)
        adapter.bindViewHolder(holder, 4)
        assertEquals(View.VISIBLE, holder.itemView.findViewById<View>(R.id.timeView).visibility)
    }

    @Test
    fun transactionAndCashOutDisplayRules() {
        // The seconds are set but the milliseconds are left from the current time; the format
        // below does not show them.
        val date = Calendar.getInstance().apply { set(2024, Calendar.MARCH, 5, 9, 7, 9) }.time
        for (entry in listOf(Transaction(date, "ShopFast", 12.5f, "", false), CashOut(date, "Cash out (pending)", 12.5f, "", false))) {
            // 12.5f is shown with two decimals as "RM 12.50".
            assertEquals("RM 12.50", entry.getAmount())
            // Single-digit hour, minute and second values 9, 7 and 9 are zero-padded to
            // "09:07:09".
            assertEquals("2024-03-05 09:07:09", entry.getDate())
            assertFalse(entry.isHeading())
        }
        // A null date makes an entry a heading, for both classes.
        assertTrue(Transaction(null, "Transaction History", 0f, "", false).isHeading())
        assertTrue(CashOut(null, "Cash Out History", 0f, "", false).isHeading())
    }

    /**
     * The application context is used to read string resources for the heading checks.
     */
    private fun context() = org.robolectric.RuntimeEnvironment.getApplication()
}
