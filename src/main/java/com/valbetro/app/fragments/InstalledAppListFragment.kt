/*
 * Shows the "Home" tab: a list of the server's offered apps that are actually installed on this
 * device. Each resume or pull-to-refresh calls servicecall, which fetches projects anonymously or
 * with the user's mobile number and country code. It saves every returned package name through
 * AppSettings.setAppsList and keeps only installed packages in the shared
 * AppConstants.apps_installed, which a newly built AppListAdapter then displays. Tapping a row as
 * a logged-in user stores AppConstants.selectedAppPackage and reports the click with
 * click_project. When that call completes, redirectFCMClick resolves the package against
 * AppConstants.apps and opens AppDetailActivity.
 */
package com.valbetro.app.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.valbetro.app.App
import com.valbetro.app.AppConstants
import com.valbetro.app.AppSettings
import com.valbetro.app.LinearLayoutManagerWrapper
import com.valbetro.app.R
import com.valbetro.app.activities.AppDetailActivity
import com.valbetro.app.activities.FacebookVerificationActivity
import com.valbetro.app.activities.MainActivity
import com.valbetro.app.api.API
import com.valbetro.app.api.SimpleAPICallback
import com.valbetro.app.models.AppModel
import com.google.android.material.card.MaterialCardView
import com.google.gson.JsonElement

import retrofit2.Call

class InstalledAppListFragment : BaseTabFragment() {
    var apps_list = ArrayList<AppModel>()
    private var recyclerView: RecyclerView? = null

    var apps = ArrayList<AppModel>()
    private var refreshLayout: SwipeRefreshLayout? = null
    private var emptyView2: TextView? = null
    /**
     * Visible only when at least one installed app is listed; it is always toggled opposite to
     * emptyView2.
     */
    private var reminder_open: TextView? = null
    override fun getLayoutToInflateResId(): Int {
        return R.layout.fragment_installed_app_list
    }

    public override fun onViewCreated() {
        // Views found here are kept in nullable fields, so the asynchronous API callbacks can run
        // before or after this method without crashing on the views themselves.
        this.refreshLayout = findViewById(R.id.swipe_layout) as SwipeRefreshLayout
        refreshLayout?.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW)
        // A swipe reloads this list and asks MainActivity to refresh its own list; the spinner is
        // stopped later, in this fragment's completeOnMain.
        refreshLayout?.setOnRefreshListener {
            servicecall()
            (activity as MainActivity).refreshAppList()
        }
        recyclerView = findViewById(R.id.recyclerView_Installed) as RecyclerView
        emptyView2 = findViewById(R.id.empty_view2) as TextView
        reminder_open = findViewById(R.id.reminder_open) as TextView
        recyclerView?.setLayoutManager(
            LinearLayoutManagerWrapper(
                getContext(),
                RecyclerView.VERTICAL,
                false
            )
        )
        // Clears the shared list in place before binding, so the first adapter shows nothing until
        // a response arrives; the adapter keeps a reference to this same list object.
        AppConstants.apps_installed.removeAll(AppConstants.apps_installed)
        recyclerView?.setAdapter(AppListAdapter(getContext()!!, AppConstants.apps_installed))
    }

    /**
     * Finds the index of AppConstants.selectedAppPackage in AppConstants.apps by linear search,
     * e.g. apps [a, b, c] with "b" selected sets selectedPosition to 1. selectedPosition is only
     * written on a match, so without one it keeps its earlier value.
     */
    fun redirectFCMClick() {
        var i = -1
        for (app in AppConstants.apps) {
            i++
            if (AppConstants.selectedAppPackage == app.packageName) {
                AppConstants.selectedPosition = i
                break
            }
        }
        // A non-empty package with a position of -1 means no match; the selection is cleared so
        // later calls do not act on it again, and a toast is shown.
        activity!!.runOnUiThread {
            if (!AppConstants.selectedAppPackage.isNullOrEmpty() && AppConstants.selectedPosition == -1) {
                AppConstants.selectedAppPackage = ""
                activity?.showToast("The app you are trying to open is not available or have already expired.")
            }
        }
        val user = AppSettings.user
        // Navigation needs a non-empty app catalogue, a found position and a still-selected
        // package. AppDetailActivity gets no extras, so it must read the selection from
        // AppConstants.
        if (AppConstants.apps.size > 0 && AppConstants.selectedPosition >= 0 && !AppConstants.selectedAppPackage.isNullOrEmpty()) {
            if (!user.isEmptyUser) {
                val intent = Intent(
                    activity,
                    AppDetailActivity::class.java
                )
                startActivity(intent)
            } else {
                // A logged-out user cannot open links: the selection is cleared and a toast
                // explains why.
                activity!!.runOnUiThread {
                    AppConstants.selectedAppPackage = ""
                    activity?.showToast("You need to be logged in to Valbetro to open links")
                }
            }
        }
    }

    /**
     * Reloads on every resume, so returning from another screen or an installer shows the current
     * install state.
     */
    override fun onResume() {
        super.onResume()
        Log.d("mylog", "onResume installedapp")
        servicecall()
    }

    public override fun getTabIconResId(): Int {
        return R.drawable.tab_home_icon
    }

    public override fun getTitle(): String {
        return "Home"
    }

    /**
     * Shows the progress bar first; each completion path below hides it again. The two branches
     * differ only in the getProjects overload: anonymous, or keyed by the user's mobile number and
     * country code.
     */
    fun servicecall() {
        Log.d("mylog", "servicecall installed apps")
        val user = AppSettings.user
        activity!!.showProgressBar()
        if (user.isEmptyUser) {
            API.api?.getProjects(
                activity!!, object : SimpleAPICallback() {
                    val apps = ArrayList<AppModel>()
                    override fun completeOnMain(`object`: JsonElement?) {
                        // A failed call (null response) or a detached fragment only stops the
                        // progress bar and spinner; otherwise the response must be a JSON array.
                        if (`object` == null || context == null) { activity?.hideProgressBar(); refreshLayout?.isRefreshing = false; return }
                        // asJsonArray requires a JSON array response; any other JSON type throws
                        // here.
                        val apps_json = `object`.asJsonArray
                        val appPackages = ArrayList<String>()
                        // Both lists are emptied before refilling, so repeated responses or
                        // refreshes never duplicate entries.
                        apps_list.removeAll(apps_list)
                        AppConstants.apps_installed.removeAll(AppConstants.apps_installed)
                        for (jsonElement in apps_json) {
                            val application = activity!!.application as App
                            val model =
                                App.getGson(application).fromJson(jsonElement, AppModel::class.java)
                            // Every package goes into appPackages, installed or not, but only
                            // installed ones are listed. For example, response [a, b] with only b
                            // installed saves [a, b] and shows b.
                            appPackages.add(model.packageName)
                            if (isPackageInstalled(model.packageName)) AppConstants.apps_installed.add(model)
                        }
                        AppSettings.setAppsList(appPackages)
                        // A new adapter is attached on each response instead of notifying the old
                        // one, so the RecyclerView rebinds every row.
                        if (recyclerView != null) recyclerView!!.adapter =
                            AppListAdapter(getContext()!!, AppConstants.apps_installed)
                        activity!!.hideProgressBar()
                        if (refreshLayout != null && refreshLayout!!.isRefreshing) refreshLayout!!.isRefreshing =
                            false
                        // An empty filtered list shows emptyView2 and hides the reminder;
                        // otherwise the reverse.
                        if (AppConstants.apps_installed.size == 0) {
                            emptyView2!!.visibility = View.VISIBLE
                            reminder_open!!.visibility = View.GONE
                        } else {
                            emptyView2!!.visibility = View.GONE
                            reminder_open!!.visibility = View.VISIBLE
                        }
                    }

                    override fun successOnBackground(`object`: JsonElement) {}
                })
        } else {
            // Logged-in branch; the response handling matches the anonymous branch line for line,
            // so a change to one should be copied to the other.
            API.api?.getProjects(
                activity!!, user.mobileNo.toString(), user.countryCode.toString(), object : SimpleAPICallback() {
                    val apps = ArrayList<AppModel>()
                    override fun completeOnMain(`object`: JsonElement?) {
                        // A null response or a detached fragment only stops the progress bar and
                        // spinner.
                        if (`object` == null || context == null) { activity?.hideProgressBar(); refreshLayout?.isRefreshing = false; return }
                        val apps_json = `object`.asJsonArray
                        val appPackages = ArrayList<String>()
                        apps_list.removeAll(apps_list)
                        AppConstants.apps_installed.removeAll(AppConstants.apps_installed)
                        for (jsonElement in apps_json) {
                            val application = activity!!.application as App
                            val model =
                                App.getGson(application).fromJson(jsonElement, AppModel::class.java)
                            appPackages.add(model.packageName)
                            if (isPackageInstalled(model.packageName)) AppConstants.apps_installed.add(model)
                        }
                        AppSettings.setAppsList(appPackages)
                        if (recyclerView != null) recyclerView!!.adapter =
                            AppListAdapter(getContext()!!, AppConstants.apps_installed)
                        activity!!.hideProgressBar()
                        if (refreshLayout != null && refreshLayout!!.isRefreshing) refreshLayout!!.isRefreshing =
                            false
                        if (AppConstants.apps_installed.size == 0) {
                            emptyView2!!.visibility = View.VISIBLE
                            reminder_open!!.visibility = View.GONE
                        } else {
                            emptyView2!!.visibility = View.GONE
                            reminder_open!!.visibility = View.VISIBLE
                        }
                    }

                    override fun successOnBackground(`object`: JsonElement) {
                    }
                })
        }
    }

    /**
     * Applies the same parsing and filtering as servicecall without touching any views; the
     * fragment must still be attached because activity is dereferenced with !!.
     */
    fun servicecallResponse(`object`: JsonElement) {
        val apps_json = `object`.asJsonArray
        val appPackages = ArrayList<String>()
        apps_list.removeAll(apps_list)
        AppConstants.apps_installed.removeAll(AppConstants.apps_installed)
        for (jsonElement in apps_json) {
            val application = activity!!.application as App
            val model =
                App.getGson(application).fromJson(jsonElement, AppModel::class.java)
            appPackages.add(model.packageName)
            if (isPackageInstalled(model.packageName)) AppConstants.apps_installed.add(model)
        }
        AppSettings.setAppsList(appPackages)
    }
    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which maps
     * to false. If context is null, the safe calls skip the lookup without throwing, so the result
     * is true.
     */
    private fun isPackageInstalled(packagename: String): Boolean {
        return try {
            context?.packageManager?.getPackageInfo(packagename, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Inner class so rows can call getString, activity and redirectFCMClick on the fragment. It
     * shares, and does not copy, the list it is given.
     */
    internal inner class AppListAdapter(var context: Context, private var appList: ArrayList<AppModel>) :
        RecyclerView.Adapter<AppListAdapter.AppItemViewHolder>() {
        /**
         * Inflates into the caller's toast container, so context must be an Activity.
         */
        fun Toast.createToast(context: Context, message: String, gravity: Int, duration: Int) {
            val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val layout: View =
                layoutInflater.inflate(R.layout.custom_toast, (context as Activity).findViewById<ViewGroup>(R.id.custom_toast_container))
            val text = layout.findViewById<TextView>(R.id.text)
            text.text = message
            this.setGravity(gravity, 0, 0)
            this.duration = duration
            this.view = layout
            this.show()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppItemViewHolder {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.view_app_list_item, parent, false)
            return AppItemViewHolder(view)
        }

        override fun getItemCount(): Int {
            return appList.size
        }

        override fun onBindViewHolder(holder: AppItemViewHolder, position: Int) {
            // Non-recyclable holders start from freshly inflated views on each bind, so the text
            // appended to txtCouponCode below begins from the layout's text or from
            // not_through_valbetro.
            holder.setIsRecyclable(false)
            // The user is read once per bind. The click handlers below decide between the login
            // and open paths from this snapshot until the row is bound again.
            val user = AppSettings.user
            val model = appList[position]
            Glide.with(context).load(model.imageLink).apply(
                RequestOptions()
                    .placeholder(R.drawable.default_placeholder)
            ).into(holder.imageView)
            holder.txtName.text = model.name
            holder.txtPromoCount.text = model.promocodes.toString() + " "+getString(R.string.promo_codes)
            // Hidden by default and made visible by any of the notes added below.
            holder.txtCouponCode.visibility = View.GONE
            if (model.already_installed) {
                holder.txtCouponCode.visibility = View.VISIBLE
                holder.txtCouponCode.text = getString(R.string.not_through_valbetro)
            }
            // An empty description leaves the layout's default text in place.
            if (model.promo_description != "") holder.txtPromoDescription.text = model.promo_description
            val amount = model.amount
            var amountValue = 0.0
            if (!amount.isNullOrEmpty()) {
                amountValue = amount.toDouble()
            }
            // Formats with the default locale, e.g. amount "1.5" gives "1.500" and the label "+
            // RM1.500".
            val rounded = String.format("%.3f", amountValue) //3 decimals

            holder.txtAmount.text = "+ RM$rounded"

            // When total_collected is non-empty and the amount is nonzero, the label shows the
            // total collected instead. Both branches below produce the same text, e.g. amount "2"
            // with total_collected "10.25" gives "+ RM10.250", and a negative amount gives the
            // same result.
            if (model.total_collected != "" && amountValue != 0.0) {
                val totalCollected = model.total_collected
                var totalCollectedValue = 0.0
                if (!totalCollected.isNullOrEmpty()) {
                    totalCollectedValue = totalCollected.toDouble()
                }
                var currentAmountValue = 0.0
                if (!amount.isNullOrEmpty()) {
                    currentAmountValue = amount.toDouble()
                }
                if (currentAmountValue > 0) {
                    val rounded = String.format("%.3f", totalCollectedValue) //3 decimals
                    holder.txtAmount.text = "+ RM$rounded"
                } else {
                    val rounded = String.format("%.3f", totalCollectedValue) //3 decimals
                    holder.txtAmount.text = "+ RM$rounded"
                }
            }
            // Only installed apps are listed, so the open action is always shown and the install
            // action always hidden.
            holder.imgOpen.visibility = View.VISIBLE
            holder.imgInstall.visibility = View.GONE

            //Appsflyer link: open only, no points generated
            if (model.affiliate_link.contains("app.appsflyer.com")) {
                // An AppsFlyer link with appsflyer 0 that has never been opened gets the appslyer1
                // note, and its amount label is overridden to "+ RM0.00".
                if (model.appsflyer == 0 && model.open_count == 0) {
                    holder.txtCouponCode.text = holder.txtCouponCode.text.toString() +
                            getString(R.string.appslyer1)
                    holder.txtAmount.text = "+ RM0.00"
                    holder.txtCouponCode.visibility = View.VISIBLE
                }
                // Once opened at least once, the note becomes appslyer2 and the amount label is
                // left unchanged.
                if (model.appsflyer == 0 && model.open_count > 0) {
                    holder.txtCouponCode.text = holder.txtCouponCode.text.toString() +
                            getString(R.string.appslyer2)
                    holder.txtCouponCode.visibility = View.VISIBLE
                }
            }
            //Callback link no point will be added
            if (model.tracking == "valbetro_callback" && model.money_receive == "0") {
                // Appended after any earlier notes, so the installed-elsewhere, AppsFlyer and
                // callback notes can appear together in one label.
                holder.txtCouponCode.text = holder.txtCouponCode.text.toString() +
                        getString(R.string.callback_1) + model.name +
                        getString(R.string.callback_2)
                holder.txtCouponCode.visibility = View.VISIBLE
            }

            // A logged-out user is sent to verification. The result lambda only acts on request
            // code 37892 with RESULT_OK, then refreshes the profile through MainActivity.
            holder.imgOpen.setOnClickListener { v ->
                if (user.isEmptyUser) {
                    print("use not login")
                    // 37892: request code of the verification screen
                    activity?.startActivityForResult(
                        Intent(
                        context,
                        FacebookVerificationActivity::class.java), 37892)
                    {
                        requestCode, resultCode, data ->
                        if (requestCode != 37892) return@startActivityForResult
                        if (resultCode != Activity.RESULT_OK) return@startActivityForResult

                        (activity as MainActivity).refreshUserProfileAndUpdate()
                        activity?.showToast("Registered successfully")
                    }

                } else {
                    // The package is stored before the API call because redirectFCMClick reads it
                    // from AppConstants rather than taking a parameter.
                    AppConstants.selectedAppPackage = model.packageName

                        API.api?.click_project(
                            context,
                            user,
                            model.project_id,
                            object : SimpleAPICallback() {
                                override fun successOnMain(`object`: JsonElement) {}
                                override fun failureOnMain(call: Call<JsonElement>, t: Throwable) {}
                                // The redirect is done in completeOnMain; the success and failure
                                // handlers are empty, so no other code reacts to the outcome.
                                override fun completeOnMain(`object`: JsonElement?) {
                                    redirectFCMClick()
                                }
                            })
                    }

            }
            // Tapping anywhere on the card behaves the same as the open button.
            holder.rlContainer.setOnClickListener { v: View ->
                if (user.isEmptyUser) {
                    print("use not login")
                    activity?.startActivityForResult(
                        Intent(
                            context,
                            FacebookVerificationActivity::class.java), 37892)
                    {
                            requestCode, resultCode, data ->
                        if (requestCode != 37892) return@startActivityForResult
                        if (resultCode != Activity.RESULT_OK) return@startActivityForResult

                        (activity as MainActivity).refreshUserProfileAndUpdate()
                        activity?.showToast("Registered successfully")
                       }
                } else {
                    AppConstants.selectedAppPackage = model.packageName
                    API.api?.click_project(
                        context,
                        user,
                        model.project_id,
                        object : SimpleAPICallback() {
                            override fun successOnMain(`object`: JsonElement) {}
                            override fun failureOnMain(call: Call<JsonElement>, t: Throwable) {}
                            override fun completeOnMain(`object`: JsonElement?) {
                                redirectFCMClick()
                            }
                        })
                }
            }
        }

        /**
         * Caches the row's views once per holder. Each id must exist in view_app_list_item, or
         * findViewById returns null and assigning it to these non-null properties throws.
         */
        inner class AppItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var rlContainer: MaterialCardView = itemView.findViewById(R.id.rlContainer)
            var imageView: ImageView = itemView.findViewById(R.id.imageView)
            var txtName: TextView = itemView.findViewById(R.id.txtName)
            var txtCouponCode: TextView = itemView.findViewById(R.id.txtCouponCode)
            var txtPromoDescription: TextView = itemView.findViewById(R.id.txtPromoDescription)
            var imgOpen: TextView = itemView.findViewById(R.id.imgOpen)
            var imgInstall: TextView = itemView.findViewById(R.id.imgInstall)
            var txtAmount: TextView = itemView.findViewById(R.id.txtAmount)
            var txtPromoCount: TextView = itemView.findViewById(R.id.txtPromoCount)
        }
    }
}
