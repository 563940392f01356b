/*
 * Shows the "Home" tab list of apps from the projects endpoint that are not yet installed on the
 * device, and sends taps on them into either registration or a tracked click that opens the detail
 * screen. Each resume or pull-to-refresh calls servicecall, which fetches projects (anonymously,
 * or with the user's mobile number and country code), rebuilds the shared AppConstants.apps and
 * apps_new lists, stores the package names in AppSettings and binds apps_new to AppListAdapter.
 * redirectFCMClick is the common end of that load and of a tracked item click: it matches
 * AppConstants.selectedAppPackage against AppConstants.apps and, for a logged-in user, starts
 * AppDetailActivity. The lists and the selected package live in AppConstants, so any other reader
 * sees whatever this fragment last wrote.
 */
package com.valbetro.app.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager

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
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.JsonElement

import retrofit2.Call

/**
 * The three overrides below supply the layout resource, tab icon and tab title that
 * BaseTabFragment asks for.
 */
class NewAppListFragment : BaseTabFragment() {
    /**
     * Emptied at the start of every parse; the list actually bound to the RecyclerView is
     * AppConstants.apps_new.
     */
    var apps_list = ArrayList<AppModel>()
    /**
     * These views stay null until onViewCreated runs, which is why the network callbacks reach
     * them through safe calls.
     */
    private var recyclerView: RecyclerView? = null
    private var emptyView: TextView? = null
    private var refreshLayout: SwipeRefreshLayout? = null

    override fun getLayoutToInflateResId(): Int {
        return R.layout.fragment_new_app_list
    }

    override fun getTabIconResId(): Int {
        return R.drawable.tab_home_icon
    }

    override fun getTitle(): String {
        return "Home"
    }

    override fun onViewCreated() {
        refreshLayout = findViewById(R.id.swipe_layout) as SwipeRefreshLayout
        refreshLayout?.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW)
        // A pull both reloads this list and asks the host MainActivity to refresh its own list;
        // the spinner is turned off in servicecall's completion callback, not here.
        refreshLayout?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                servicecall()
                (activity as MainActivity).refreshAppList()
            }
        });

        recyclerView = findViewById(R.id.recyclerView_New) as RecyclerView
        emptyView = findViewById(R.id.empty_view) as TextView
        // Vertical and not reversed, so rows appear in the order the server returned them.
        recyclerView?.layoutManager = LinearLayoutManagerWrapper(context, LinearLayoutManager.VERTICAL, false)

    }

    /**
     * Reloading on every resume re-runs isPackageInstalled, so an app installed while the user was
     * away drops out of the list on return.
     */
    override fun onResume() {
        super.onResume()
        Log.d("mylog", "onResume newapp")
       servicecall()
    }

    /**
     * selectedPosition is written only on a match; if nothing matches it keeps its earlier value,
     * and the toast below fires only when that value is -1. Example: apps = [a, b, c] and selected
     * "b" gives index 1.
     */
    fun redirectFCMClick() {
        // Starting at -1 and incrementing before the comparison gives the first model index 0.
        var index = -1
        for (model in AppConstants.apps) {
            index++
            if (AppConstants.selectedAppPackage == model.packageName) {
                AppConstants.selectedPosition = index
                break;
            }
        }

        // On the main thread this Runnable runs at once, so the cleared package is already empty
        // when the check further down reads it.
        activity!!.runOnUiThread(object : Runnable {
            override fun run() {
                if (!AppConstants.selectedAppPackage.isNullOrEmpty() && AppConstants.selectedPosition==-1) {
                    AppConstants.selectedAppPackage=""
                    activity?.showToast("The app you are trying to open is not available or have already expired.");
                }
            }
        });
        val user = AppSettings.user
        // The detail screen opens only when a list exists, a match was recorded and a package is
        // still selected; clearing selectedAppPackage anywhere blocks this path on the next call.
        if (AppConstants.apps != null && AppConstants.apps.size > 0 && AppConstants.selectedPosition >= 0) {
            if (!AppConstants.selectedAppPackage.isNullOrEmpty()) {
                // A non-empty user opens the detail screen; an anonymous user has the selection
                // dropped so the same package does not redirect again on a later load.
                if (!user.isEmptyUser) {
                    startActivity(Intent(getActivity(), AppDetailActivity::class.java))
                } else {
                    activity!!.runOnUiThread(object : Runnable {
                        override fun run() {
                            AppConstants.selectedAppPackage=""
                            activity?.showToast("You need to be logged in to Valbetro to open links");
                        }
                    });

                }
            }


        }
    }
/**
 * Shows the progress bar before the request; both branches below share the same completion
 * handling and differ only in the request arguments.
 */
fun servicecall(){
    Log.d("chanda","servicecall new apps")
    val user = AppSettings.user
    activity!!.showProgressBar()
    if (user.isEmptyUser) {
        // Used when there is no logged-in user, so no phone details are sent.
        API.api?.getProjects(activity!!, object : SimpleAPICallback() {
            val apps = ArrayList<AppModel>()
            override fun completeOnMain(response: JsonElement?) {
                // A failed call (null response) or a detached fragment only stops the progress bar
                // and spinner. Any JSON shape other than an array throws here.
                if (response == null || activity == null) { activity?.hideProgressBar(); refreshLayout?.isRefreshing = false; return }
                var jsonArray = response.asJsonArray
                var packages = ArrayList<String>()
                apps_list.removeAll(apps_list)
                AppConstants.apps_new.clear()
                AppConstants.apps.clear()
                for (jsonElement in jsonArray) {
                    // Each array element becomes one AppModel through the Gson instance held by
                    // the App application object.
                    val model = App.getGson(activity!!.application as App).fromJson(jsonElement, AppModel::class.java)
                    packages.add(model.packageName)
                    AppConstants.apps.add(model)
                    // apps keeps every project, while apps_new keeps only those whose package is
                    // absent from the device.
                    if (!isPackageInstalled(model.packageName)) {
                        AppConstants.apps_new.add(model)
                    }
                }

                // All package names are stored, installed ones included.
                AppSettings.setAppsList(packages)
                // Called after both lists are rebuilt, so a selection set before this load is
                // matched against the fresh list.
                redirectFCMClick()

                // A new adapter is built on each load; it holds AppConstants.apps_new itself, so
                // later changes to that list show only after the adapter is notified or replaced.
                recyclerView?.adapter = AppListAdapter(context!!, AppConstants.apps_new)
                activity!!.hideProgressBar()
                if (refreshLayout != null && refreshLayout!!.isRefreshing()) {
                    refreshLayout!!.isRefreshing = false;
                }
                // Example: five projects, all installed, leave apps_new empty, so the empty view
                // shows and, if AppConstants.apps_installed has entries, the home pager jumps to
                // its second page.
                if (AppConstants.apps_new.size == 0) {
                    emptyView!!.visibility = View.VISIBLE
                    // Nothing new left: switch the home pager to the installed apps page
                    if(AppConstants.apps_installed.size>0) {
                        var mainActivity = (activity as MainActivity)
                        // Item 0 of MainActivity's adapter is taken to be the fragment that holds
                        // the ViewPager; page 1 is selected without animation, and a missing view
                        // throws.
                        var fragment = mainActivity.adapter.getItem(0)
                        fragment.view!!.findViewById<ViewPager>(R.id.viewPager)
                            .setCurrentItem(1, false)
                    }
                } else {
                    emptyView!!.visibility = View.GONE

                }

            }


            override fun successOnBackground(response: JsonElement) {
            }
        })
    } else {
        // Logged-in variant: the phone number and country code are sent as strings, and the
        // response is handled exactly as in the anonymous branch.
        API.api?.getProjects(activity!!, user.mobileNo.toString(), user.countryCode.toString(), object : SimpleAPICallback() {
            val apps = ArrayList<AppModel>()
            override fun completeOnMain(response: JsonElement?) {
                // A null response or detached fragment stops only the progress bar and spinner; a
                // non-array body throws in the next statement.
                if (response == null || activity == null) { activity?.hideProgressBar(); refreshLayout?.isRefreshing = false; return }
                var jsonArray = response.asJsonArray
                var packages = ArrayList<String>()
                apps_list.removeAll(apps_list)
                AppConstants.apps_new.clear()
                AppConstants.apps.clear()
                for (jsonElement in jsonArray) {
                    val model = App.getGson(activity!!.application as App).fromJson(jsonElement, AppModel::class.java)
                    packages.add(model.packageName)
                    AppConstants.apps.add(model)
                    if (!isPackageInstalled(model.packageName)) {
                        AppConstants.apps_new.add(model)
                    }
                }

                AppSettings.setAppsList(packages)
                redirectFCMClick()

                recyclerView?.adapter = AppListAdapter(context!!, AppConstants.apps_new)
                activity!!.hideProgressBar()
                if (refreshLayout != null && refreshLayout!!.isRefreshing()) {
                    refreshLayout!!.isRefreshing = false;
                }
                // Same empty-list rule as above: show the empty view, and switch to the installed
                // page when installed apps exist.
                if (AppConstants.apps_new.size == 0) {
                    emptyView!!.visibility = View.VISIBLE
                    // Nothing new left: switch the home pager to the installed apps page
                    if(AppConstants.apps_installed.size>0) {
                        var mainActivity = (activity as MainActivity)
                        var fragment = mainActivity.adapter.getItem(0)
                        fragment.view!!.findViewById<ViewPager>(R.id.viewPager)
                            .setCurrentItem(1, false)
                    }
                } else {
                    emptyView!!.visibility = View.GONE
                }

            }


            override fun successOnBackground(response: JsonElement) {
            }
        })
    }
}
    /**
     * Runs the same parse and redirect as servicecall's callbacks but leaves the views untouched;
     * it expects a JSON array and an attached activity.
     */
    fun servicecallResponse(response:JsonElement){

        var jsonArray = response.asJsonArray
        var packages = ArrayList<String>()
        apps_list.removeAll(apps_list)
        AppConstants.apps_new.clear()
        AppConstants.apps.clear()
        for (jsonElement in jsonArray) {
            val model = App.getGson(activity!!.application as App).fromJson(jsonElement, AppModel::class.java)
            packages.add(model.packageName)
            AppConstants.apps.add(model)
            if (!isPackageInstalled(model.packageName)) {
                AppConstants.apps_new.add(model)
            }
        }

        AppSettings.setAppsList(packages)
        redirectFCMClick()
    }
    
    /**
     * getPackageInfo throws NameNotFoundException for a package that is not on the device. With a
     * null context the safe calls skip the lookup and the result is true, so a detached fragment
     * counts every package as installed.
     */
    private fun isPackageInstalled(packagename: String): Boolean {
        return try {
            context?.getPackageManager()?.getPackageInfo(packagename, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Inner class so its listeners can reach the fragment's activity, getString and
     * redirectFCMClick.
     */
    inner class AppListAdapter(var context: Context, private var appList: ArrayList<AppModel>) : RecyclerView.Adapter<AppListAdapter.AppItemViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppItemViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.view_app_list_item, parent, false)

            return AppItemViewHolder(view)
        }

        override fun getItemCount(): Int {
            return appList.size
        }

        override fun onBindViewHolder(holder: AppItemViewHolder, position: Int) {
            try {
                // Keeps this holder out of the recycle pool, so its views and listeners are not
                // reused for another row.
                holder.setIsRecyclable(false)
                val user = AppSettings.user
                val model = appList[position]
                // Every row here is an app that is not installed, so only the install action is
                // shown.
                holder.imgOpen.visibility = View.GONE
                holder.imgInstall.setVisibility(View.VISIBLE)

                Glide.with(context).load(model.imageLink).apply(RequestOptions().placeholder(R.drawable.default_placeholder)).into(holder.imageView)
                holder.txtName.text = model.name

                // Example: amount 5 is shown as "+ RM5".
                holder.txtAmount.text = "+ "+"RM" + model.amount
                var promo_codes = getString(R.string.promo_codes)
                holder.txtPromoCount.text = model.promocodes + " " + promo_codes
                    holder.txtPromoDescription.text = model.promo_description
                // Reads AppSettings.user again on each tap, so a login or verification made after
                // the row was bound is seen here.
                holder.imgInstall.setOnClickListener(View.OnClickListener {
                    val user = AppSettings.user
                    // Only an explicit false blocks the tap; the analytics event is not logged in
                    // that case.
                    if (user.email_verified ==false){
                        activity?.showToast("Please verify your email before installing apps. You can resend verification email from profile tab.")
                        return@OnClickListener
                    }


                    // Logged before the login check, so anonymous taps are counted too, with the
                    // package name as the event value.
                    val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.VALUE, model.packageName)
                    firebaseAnalytics.logEvent("try_app_button", bundle)

                    try {
                        if (user.isEmptyUser) {
                            // Request code 37892 is checked again in the result callback; only
                            // RESULT_OK refreshes the profile through MainActivity and confirms
                            // registration.
                            activity?.startActivityForResult(Intent(context, FacebookVerificationActivity::class.java), 37892) { requestCode: Int, resultCode: Int, data: Intent? ->
                                if (requestCode == 37892 && resultCode == Activity.RESULT_OK) {
                                    (activity as MainActivity).refreshUserProfileAndUpdate()
                                    activity?.showToast("Registered successfully")
                                }
                            }

                        } else {
                            // The package is stored before click_project so that redirectFCMClick,
                            // run from completeOnMain, can match it and open the detail screen.
                            AppConstants.selectedAppPackage = model.packageName
                           API.api?.click_project(context, user, model.project_id, object : SimpleAPICallback() {
                                override fun completeOnMain(response: JsonElement?) {

                                    redirectFCMClick()
                                }

                                override fun failureOnMain(call: Call<JsonElement>, t: Throwable) {
                                }

                                override fun successOnMain(response: JsonElement) {

                                }
                            })

                        }
                    } catch (e: Exception) {
                        // Any exception thrown while starting either flow falls back to a toast
                        // and a view intent for the package's Play Store page.
                        activity?.showToast("Download " + model.name + " and get rewarded")

                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + model.packageName)))
                    }
                })

                // Same routing as the install button, but without the email check or analytics,
                // and using the user captured when the row was bound.
                holder.rlContainer.setOnClickListener(View.OnClickListener {
                    if (user.isEmptyUser) {
                        System.out.print("use not login")
                        activity?.startActivityForResult(Intent(context, FacebookVerificationActivity::class.java), 37892) { requestCode: Int, resultCode: Int, data: Intent? ->
                            if (requestCode == 37892 && resultCode == Activity.RESULT_OK) {
                                (activity as MainActivity).refreshUserProfileAndUpdate()
                                activity?.showToast("Registered successfully")
                            }
                        }
                    } else {

                        AppConstants.selectedAppPackage = model.packageName
                        API.api?.click_project(context, user, model.project_id, object : SimpleAPICallback() {
                            override fun completeOnMain(response: JsonElement?) {
                                redirectFCMClick()
                            }

                            override fun failureOnMain(call: Call<JsonElement>, t: Throwable) {
                            }

                            override fun successOnMain(response: JsonElement) {

                            }
                        })
                    }

                })
            } catch (e: Exception) {

            }
        }

        /**
         * The context must be an Activity because of the cast; the toast layout is inflated into
         * the activity's custom_toast_container when one is found, and its text view gets the
         * message.
         */
        fun Toast.createToast(context: Context, message: String, gravity: Int, duration: Int) {
            var inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            var layout = inflater.inflate(R.layout.custom_toast, (context as Activity).findViewById(R.id.custom_toast_container) as ViewGroup?)
            val text: TextView = layout?.findViewById(R.id.text) as TextView
            text.text = message
            this?.setGravity(gravity, 0, 0)
            this?.setDuration(duration)
            this?.setView(layout)
            this?.show()
        }

        /**
         * Looks up each row view once, when the holder is created, so binding only sets values and
         * listeners.
         */
        inner class AppItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            var rlContainer: MaterialCardView = view.findViewById(R.id.rlContainer)
            var imageView: ImageView = view.findViewById(R.id.imageView)
            var txtName: TextView = view.findViewById(R.id.txtName)
            var txtCouponCode: TextView = view.findViewById(R.id.txtCouponCode)
            var txtPromoDescription: TextView = view.findViewById(R.id.txtPromoDescription)
            var imgOpen: TextView = view.findViewById(R.id.imgOpen)
            var imgInstall: TextView = view.findViewById(R.id.imgInstall)
            var txtAmount: TextView = view.findViewById(R.id.txtAmount)
            var txtPromoCount: TextView = view.findViewById(R.id.txtPromoCount)
        }
    }
}
