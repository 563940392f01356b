/*
 * Shows the stored user's download history and cash-out history in one scrolling list, fetched
 * from the API and rebuilt on pull-to-refresh or when a profile-update broadcast arrives.
 * onViewCreated wires the swipe layout, the RecyclerView and the receiver, then servicecall hands
 * the stored user to fetchTransactionsHistory. Its callback parses the response in
 * successOnBackground into a flat list with a heading row before each history. completeOnMain then
 * installs a new TransactionsAdapter over that list and stops the spinner. The adapter draws
 * headings and entries with one row layout, so each bind resets what the other kind of row
 * changes.
 */
package com.valbetro.app.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Paint
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.valbetro.app.AppConstants
import com.valbetro.app.AppSettings
import com.valbetro.app.R
import com.valbetro.app.activities.MainActivity
import com.valbetro.app.api.API
import com.valbetro.app.api.SimpleAPICallback
import com.valbetro.app.interfaces.TransactionToDisplay
import com.valbetro.app.models.CashOut
import com.valbetro.app.models.Transaction
import com.valbetro.app.models.User
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.text.ParseException
import java.util.Locale

/**
 * The three overrides below give the base tab fragment its layout, tab title and tab icon.
 */
class TransactionsFragment : BaseTabFragment() {

    override fun getLayoutToInflateResId(): Int {
        return R.layout.fragment_transactions
    }

    override fun getTitle(): String {
        return "Download History"
    }

    override fun getTabIconResId(): Int {
        return R.drawable.tab_listing_icon
    }

    /**
     * Set in onViewCreated; servicecall and the receiver dereference it with !!, so neither may
     * run before onViewCreated.
     */
    private var recyclerView: RecyclerView? = null

    private var refreshLayout: SwipeRefreshLayout? = null

    /**
     * Registered in onViewCreated and unregistered in onDestroyView, so these two calls must stay
     * paired.
     */
    private var receiver: BroadcastReceiver? = null

    override fun onViewCreated() {
        refreshLayout = findViewById(R.id.swipe_layout) as SwipeRefreshLayout
        refreshLayout?.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW)
        refreshLayout?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // A pull refreshes both this list and the host activity's app list; the cast
                // throws ClassCastException if the fragment is hosted by any other activity.
                servicecall()
                (activity as MainActivity).refreshAppList()
            }
        })
        recyclerView = findViewById(R.id.recyclerView) as RecyclerView
        recyclerView?.layoutManager = LinearLayoutManager(context)
        servicecall()
        // Unlike servicecall, this path does nothing at all for an empty user.
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val user = AppSettings.user
                if (!user.isEmptyUser) {
                    fetchTransactionsHistory(recyclerView!!, user)
                }
            }
        }
        // Registration is on the activity, so it outlives this view unless onDestroyView removes
        // it.
        activity?.registerReceiver(receiver, IntentFilter(AppConstants.PROFILE_UPDATE_ACTION))
    }

    fun servicecall() {
        val user = AppSettings.user
        // Nothing is fetched while the stored user is empty, and a pull-to-refresh spinner stops.
        if (!user.isEmptyUser) {
            fetchTransactionsHistory(recyclerView!!, user)
        } else refreshLayout?.isRefreshing = false
    }

    override fun onDestroyView() {
        activity?.unregisterReceiver(receiver)
        super.onDestroyView()
    }

    /**
     * If API.api is null the method returns before any callback exists, so completeOnMain never
     * runs for this request and does not stop a running spinner.
     */
    private fun fetchTransactionsHistory(recyclerView: RecyclerView, user: User) {
        val api = API.api
        if (api == null) {
            return
        }

        // Each call builds a new callback with its own empty transactions list, so a refresh
        // replaces the shown rows instead of appending to them.
        api.getTransactionsHistory(context!!, user, object : SimpleAPICallback() {
            @Throws(ParseException::class)
            override fun successOnBackground(response: JsonElement) {
                // The response must be an object whose download_history and cashout_history
                // members are strings.
                val json = response.getAsJsonObject()
                val download_history_string = json.get("download_history")
                val cashout_history_string = json.get("cashout_history")

                var parser = JsonParser()

                // Both histories arrive as JSON arrays encoded inside strings
                val downloadHistoryArray = parser.parse(download_history_string.asString).asJsonArray
                val cashOutHistoryArray = parser.parse(cashout_history_string.asString).asJsonArray

                // Added first, this row with no date, zero amount and empty image is the
                // download-history heading; the adapter sends rows whose isHeading() is true to
                // onBindInfo.
                transactions.add(Transaction(null, context!!.getString(R.string.transactions_history), 0f, "", false))

                downloadHistoryArray.forEach {
                    // parse throws ParseException when the date does not match
                    // AppConstants.format. That is why successOnBackground declares @Throws.
                    val date = AppConstants.format.parse(it.asJsonObject.get("download_date").asString)
                    var name = it.asJsonObject.get("project_name").asString
                    // A missing number does not fail the parse: "12.50" gives 12.5f, while "abc"
                    // gives 0f.
                    val amount = it.asJsonObject.get("amount").asString.toFloatOrNull() ?: 0f
                    val image = it.asJsonObject.get("project_logo").asString
                    val waived = it.asJsonObject.get("is_waived").asBoolean

                    transactions.add(Transaction(date, name, amount, image, waived))
                }

                // Second heading row; every cash-out entry follows it.
                transactions.add(Transaction(null, context!!.getString(R.string.cashout_history), 0f, "", false))

                cashOutHistoryArray.forEach {
                    // Status strings produced here are matched word for word by
                    // onBindTransactionAndCashOut to choose the row icon, so a change to one side
                    // must be made on both. In an English locale "approved" passes through
                    // unchanged and becomes "(approved)" below.
                    var status = it.asJsonObject.get("status").asString

                    // Localised status labels for Malay and Chinese
                        if (status == "pending" && Locale.getDefault().language == "ms")
                        {
                            status = "(belum selesai)"
                        }
                        if (status == "pending" && Locale.getDefault().language == "zh")
                        {
                            status = "(等待中)"
                        }

                    if (status == "approved" && Locale.getDefault().language == "ms")
                    {
                        status = "(berjaya)"
                    }
                    if (status == "approved" && Locale.getDefault().language == "zh")
                    {
                        status = "(成功)"
                    }
                    // An untranslated status is bracketed like the translations, as the row icon expects
                    if (!status.startsWith("(")) status = "($status)"

                    val date = AppConstants.format.parse(it.asJsonObject.get("cashout_date").asString)
                    // The status is appended straight after the label, e.g. the cashout_lbl text
                    // followed by "(berjaya)" in a Malay locale.
                    val name = getString(R.string.cashout_lbl) + status
                    // Unlike the download amount, asFloat throws on a non-numeric value instead of
                    // falling back to 0.
                    val amount = it.asJsonObject.get("amount").asFloat
                    val image = ""
                    val waived = it.asJsonObject.get("is_waived").asBoolean

                    transactions.add(CashOut(date, name, amount, image, waived))
                }
            }

            // Runs on the main thread after successOnBackground and shows the callback's own list;
            // the nullable response is not read.
            override fun completeOnMain(response: JsonElement?) {
                recyclerView.adapter = TransactionsAdapter(context!!, this.transactions)

                // Only a spinner started by a pull is running here; the first load in
                // onViewCreated does not start it.
                if (refreshLayout != null && refreshLayout!!.isRefreshing) {
                    refreshLayout?.isRefreshing = false
                }
            }

            // Filled on the background thread in successOnBackground and read on the main thread
            // in completeOnMain, both on this one callback object.
            val transactions = ArrayList<TransactionToDisplay>()
        })
    }

    /**
     * Keeps a reference to the given list and never changes it; a refresh installs a new adapter.
     */
    private inner class TransactionsAdapter(private var context: Context, private val transactionsToDisplay: List<TransactionToDisplay>) : RecyclerView.Adapter<TransactionsAdapter.TransactionViewHolder>() {

        /**
         * Caches the four child views; view_transaction_item must define all four ids.
         */
        inner class TransactionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var timeView: TextView = view.findViewById(R.id.timeView)
            var nameView: TextView = view.findViewById(R.id.nameView)
            var amountView: TextView = view.findViewById(R.id.amountView)
            var imageView: ImageView = view.findViewById(R.id.imageView)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TransactionViewHolder {
            return TransactionViewHolder(LayoutInflater.from(context)
                    .inflate(R.layout.view_transaction_item, parent, false))
        }

        override fun getItemCount() = transactionsToDisplay.size

        /**
         * Headings and entries share one view type, so a recycled holder may last have shown
         * either kind.
         */
        override fun onBindViewHolder(holder: TransactionViewHolder, position: Int) {
            val transactionToDisplay = transactionsToDisplay[position]

            if (transactionToDisplay.isHeading())
                onBindInfo(holder, transactionToDisplay.getName())
            else
                onBindTransactionAndCashOut(holder, transactionToDisplay)
        }

        /**
         * A heading uses 20sp text, hides time and amount, and always shows the app icon in place
         * of an entry image.
         */
        private fun onBindInfo(holder: TransactionViewHolder, title: String) {
            holder.nameView.text = title
            holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            holder.timeView.setVisibility(View.GONE)
            holder.amountView.setVisibility(View.GONE)

            val requestOptions = RequestOptions().placeholder(R.drawable.default_placeholder);

            Glide.with(context)
                    .load(R.drawable.app_icon)
                    .apply(requestOptions)
                    .into(holder.imageView)
        }

        private fun onBindTransactionAndCashOut(holder: TransactionViewHolder, transactionToDisplay: TransactionToDisplay) {
            holder.timeView.text = transactionToDisplay.getDate()
            // Re-shown in case the holder was previously used for a heading, which hides it.
            holder.timeView.setVisibility(View.VISIBLE)
            holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            // Line breaks are flattened: "A\r\nB" first becomes "A\r B", then "A B".
            holder.nameView.text = transactionToDisplay.getName().replace("\n", " ").replace("\r", "")
            holder.nameView.setVisibility(View.VISIBLE)

            // Waived amounts are shown struck through
            if (transactionToDisplay.isWaived()) {
                // The flag is set here and cleared in the else branch because a recycled holder
                // may still carry it from a waived row.
                holder.amountView.paintFlags = holder.amountView.paintFlags.or(Paint.STRIKE_THRU_TEXT_FLAG)
                // The amount text is followed directly by the waived string, with no separator.
                holder.amountView.text = "${transactionToDisplay.getAmount()}${holder.amountView.context!!.getString(R.string.waived)}"
            } else {
                holder.amountView.paintFlags = holder.amountView.paintFlags.and(Paint.STRIKE_THRU_TEXT_FLAG.inv())
                holder.amountView.text = transactionToDisplay.getAmount()
            }
            holder.amountView.setVisibility(View.VISIBLE)

            // The bracketed status inside the name picks the icon: pending gives the outline
            // check, approved the filled check, and any other row loads its own image, the
            // project_logo value for downloads.
            if (transactionToDisplay.getName().contains("(pending)") || transactionToDisplay.getName().contains("(belum selesai)") || transactionToDisplay.getName().contains("(等待中)"))
            {
                val requestOptions = RequestOptions().placeholder(R.drawable.default_placeholder);

                Glide.with(context)
                    .load(R.drawable.ic_baseline_check_circle_outline_24)
                    .apply(requestOptions)
                    .into(holder.imageView)
            }
            else if (transactionToDisplay.getName().contains("(approved)") || transactionToDisplay.getName().contains("(berjaya)") || transactionToDisplay.getName().contains("(成功)"))
            {
                val requestOptions = RequestOptions().placeholder(R.drawable.default_placeholder);

                Glide.with(context)
                    .load(R.drawable.ic_baseline_check_circle_24)
                    .apply(requestOptions)
                    .into(holder.imageView)
            }
            else
            {
            val requestOptions = RequestOptions().placeholder(R.drawable.default_placeholder);

            Glide.with(context)
                    .load(transactionToDisplay.getImage())
                    .apply(requestOptions)
                    .into(holder.imageView)
            }
        }
    }
}
