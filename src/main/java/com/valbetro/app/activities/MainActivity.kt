/*
 * Runs the main tabbed screen: bottom buttons swap three tab fragments in one container, the
 * wallet row shows the account balance, and the user's profile is synced from the server into
 * AppSettings. onCreate builds the tabs, calls refreshAppList and registers a receiver;
 * refreshAppList collects the installed non-system apps and, for a registered user with a complete
 * profile, posts them and then refreshes the profile. refreshUserProfileAndUpdate stores the
 * profile and balance, broadcasts update actions and may prompt the user after a delay.
 * packageNames and installDates are filled by getInstalledApps and emptied at the end of
 * refreshAppList, so each upload carries only one scan.
 */
package com.valbetro.app.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.clevertap.android.sdk.CleverTapAPI
import com.clevertap.android.sdk.exceptions.CleverTapMetaDataNotFoundException
import com.clevertap.android.sdk.exceptions.CleverTapPermissionsNotSatisfied
import com.valbetro.app.AppConstants
import com.valbetro.app.AppSettings
import com.valbetro.app.R
import com.valbetro.app.api.API
import com.valbetro.app.api.SimpleAPICallback
import com.valbetro.app.fragments.AccountFragment
import com.valbetro.app.fragments.BaseTabFragment
import com.valbetro.app.fragments.TabAppListFragment
import com.valbetro.app.fragments.TransactionsFragment
import com.valbetro.app.services.PackageChangeListenerService
import com.valbetro.app.utils.extensions.addFragment
import com.valbetro.app.utils.extensions.applyColorFilter
import com.valbetro.app.utils.extensions.color
import com.valbetro.app.utils.extensions.hideFragment
import com.valbetro.app.utils.extensions.showFragment
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.JsonElement

import java.text.SimpleDateFormat
import java.util.Date

class MainActivity : BaseActivity() {


    /**
     * The tab fragment now shown. loadFragment compares against it so that a second tap on the
     * same tab does nothing.
     */
    private var selectedFragment: Fragment? = null
    private var LLWallet: LinearLayout? = null
    private var titleView: TextView? = null
    private var amountInAccountView: TextView? = null
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        // Fragments are not restored: the tabs below are added fresh, so restored copies would overlap them.
        super.onCreate(null)
        setContentView(R.layout.activity_main)

        try {
            // Creates the default analytics instance. Missing SDK metadata or permissions are
            // caught and ignored, so the screen still opens.
            CleverTapAPI.getDefaultInstance(applicationContext)
        } catch (e: CleverTapMetaDataNotFoundException) {
        } catch (e: CleverTapPermissionsNotSatisfied) {
        }
        firebaseAnalytics = FirebaseAnalytics.getInstance(this@MainActivity)


        val user = AppSettings.user
        // The screen-open event is logged only for a registered user, keyed by mobile number and
        // name.
        if(!user.isEmptyUser) {
            val bundle = Bundle()

            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, user.mobileNo)
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, user.name)


            firebaseAnalytics.logEvent("OnMainScreen", bundle)

        }

        titleView = findViewById(R.id.title)
        amountInAccountView = findViewById(R.id.amountInAccountView)
        LLWallet = findViewById(R.id.LLWallet)

        titleView?.text = getString(R.string.home)

        // Home is selected at startup, so the first tab is highlighted and shown before any tap.
        enable(findViewById<ImageView?>(R.id.ivHome))
        loadFragment(adapter.getItem(0))
        // Each tab button follows the same order: set the title, highlight its icon, then swap in
        // its fragment from the adapter.
        findViewById<LinearLayout>(R.id.llHome).setOnClickListener(View.OnClickListener {
            titleView?.text = getString(R.string.home)
            enable(findViewById<ImageView?>(R.id.ivHome))
            titleView?.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_home, 0, 0, 0)
            loadFragment(adapter.getItem(0))
        })
        findViewById<LinearLayout>(R.id.llWishList).setOnClickListener(View.OnClickListener {
            titleView?.text = getString(R.string.transactions)
            enable(findViewById<ImageView?>(R.id.ivWishList))
            titleView?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                R.drawable.ic_outline_cloud_download_24,
                0,
                0,
                0
            )
            loadFragment(adapter.getItem(1))
        })
        findViewById<LinearLayout>(R.id.llProfile).setOnClickListener(View.OnClickListener {
            titleView?.text = getString(R.string.account)
            enable(findViewById<ImageView?>(R.id.ivProfile))
            titleView?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                R.drawable.ic_profile_tab,
                0,
                0,
                0
            )
            loadFragment(adapter.getItem(2))


        })

        // Resets the shared selectedPosition in AppConstants to -1 each time this screen is
        // created.
        AppConstants.selectedPosition = -1

        // A guest is sent to verification first; a registered user gets a fresh app-list upload
        // and then the balance screen.
        LLWallet?.setOnClickListener {
            if (AppSettings.user.isEmptyUser) {

                // This overload takes a callback that receives the result. The callback checks
                // both the request code passed here and RESULT_OK, so a cancelled verification
                // neither reloads the profile nor shows the toast.
                startActivityForResult(
                    Intent(
                        this,
                        FacebookVerificationActivity::class.java
                    ),
                    37892
                ) { requestCode: Int, resultCode: Int, _: Intent? ->
                    if (requestCode == 37892 && resultCode == RESULT_OK) {
                        refreshUserProfileAndUpdate();
                        activity.showToast("Registered successfully")
                    }
                }
            } else {

                refreshAppList()
                activity.startActivity(
                    Intent(
                        activity,
                        AccountBalanceActivity::class.java
                    )
                )
            }
        }
        // The receiver is paired with unregisterReceiver in onDestroy; each package-change
        // broadcast reloads the profile.
        refreshAppList()
        registerReceiver(receiver, IntentFilter(AppConstants.PACKAGE_CHANGE_ACTION))
    }

    /**
     * Shows aFragment in R.id.container by hiding the current one, then showing aFragment if it is
     * already attached or adding it otherwise. Fragments stay attached once added, so switching
     * tabs keeps their state. The early return relies on the adapter giving back the same instance
     * for a position each time.
     */
    fun loadFragment(aFragment: Fragment) {

        if (selectedFragment != null) {
            if (selectedFragment == aFragment) {
                return
            }

            hideFragment(this, selectedFragment!!)
        }

        if (aFragment.isAdded) {
            showFragment(this, aFragment)
        } else {
            addFragment(this, aFragment, R.id.container)
        }

        selectedFragment = aFragment
    }

    /**
     * Clears all three tab icons first, so only aImageView ends up with the primary circle
     * background and tint.
     */
    fun enable(aImageView: ImageView?) {
        disableAll()

        aImageView?.background = getDrawable(R.drawable.bg_circle_primary_light)
        aImageView?.applyColorFilter(color(R.color.colorPrimary))
    }

    private fun disableAll() {
        disable(findViewById(R.id.ivHome))
        disable(findViewById(R.id.ivWishList))
        disable(findViewById(R.id.ivProfile))
    }

    /**
     * Removes the selection background and tints the icon with the secondary text colour.
     */
    private fun disable(aImageView: ImageView?) {
        aImageView?.background = null
        aImageView?.applyColorFilter(color(R.color.textColorSecondary))
    }

    /**
     * Reloads the profile on each return to this screen, but only for a registered user.
     */
    override fun onResume() {
        super.onResume()
        if (!AppSettings.user.isEmptyUser)
            refreshUserProfileAndUpdate()
    }

    /**
     * Built while the activity is constructed. Its list holds one instance of each tab, and
     * getItem returns that same instance each time.
     */
    val adapter = FragmentAdapter(supportFragmentManager)
    var invalidAlreadyChecked = false

    /**
     * Calls refreshUserProfileAndUpdate for any intent it receives; only PACKAGE_CHANGE_ACTION is
     * registered in onCreate.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            refreshUserProfileAndUpdate();
        }
    }


    inner class FragmentAdapter(fragmentManager: FragmentManager) :
        FragmentPagerAdapter(fragmentManager) {

        /**
         * Position 0 is the app list, 1 the transactions tab and 2 the account tab, matching the
         * indexes used by the tab buttons.
         */
        val fragments: List<BaseTabFragment> = listOf(TabAppListFragment(), TransactionsFragment(), AccountFragment())

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }
    }

    var packageNames = ArrayList<String>()
    var installDates = ArrayList<String>()

    /**
     * Scans installed packages and appends one comma-joined string of package names and one of
     * install times. A package with a null versionName is skipped. A package is kept only when
     * FLAG_SYSTEM is clear in its flags, so a flags value of 0 keeps it and any value with the
     * system bit set drops it.
     */
    fun getInstalledApps() {
        val pm = packageManager
        val packs: List<PackageInfo> = pm.getInstalledPackages(PackageManager.GET_META_DATA)

        val userPackages = ArrayList<PackageInfo>()
        run {
            var i = 0
            while (i < packs.size) {
                if (packs[i].versionName == null
                ) {
                    i++
                    continue
                }

                // Only apps that are not part of the system image
                if ((packs[i].applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM) {
                    userPackages.add(packs[i])

                    Log.d("getInstalledApps", packs[i].toString())
                }
                i++
            }
        }


        val packageNameList = ArrayList<String>()
        // Formats each firstInstallTime, in milliseconds since the epoch, as "yyyy-MM-dd HH:mm:ss"
        // in the device's default time zone. These strings contain no commas, so the comma-joined
        // lists stay aligned by index.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val installDateList = ArrayList<String>()
        for (i in userPackages.indices) {
            packageNameList.add(userPackages[i].packageName)
            installDateList.add(sdf.format(Date(userPackages[i].firstInstallTime)).toString())
        }



        // Each call appends exactly one entry to packageNames and installDates. The nth name in
        // packageNames pairs with the nth install time in installDates, because both come from the
        // same loop over userPackages.
        packageNames.add(packageNameList.joinToString(","))
        installDates.add(installDateList.joinToString(","))


    }

    /**
     * Stops PackageChangeListenerService before scanning. The upload happens only under the
     * condition below, and the lists are cleared at the end in every case, so the next call starts
     * empty.
     */
    fun refreshAppList() {
        stopService(Intent(activity, PackageChangeListenerService::class.java))

        getInstalledApps()

        // The list is sent only for a registered user whose profile is complete. Both lists
        // are cleared either way.
        if (!AppSettings.user.isEmptyUser && !AppSettings.profileNotCompleted(   )) {


            // packageNames and installDates each hold one comma-joined entry here, so their
            // toString() sends bracketed text. For example, packages a and b go as "[a,b]".
            API.api?.postRecheck(this, packageNames.toString(), installDates.toString(),object : SimpleAPICallback() {

                // When the server accepts the app list, the profile and balance are reloaded.
                override fun completeOnMain(response: JsonElement?) {

                  refreshUserProfileAndUpdate()




                }

            })

        }
        packageNames.clear();
        installDates.clear();

    }

    private fun isPackageInstalled(packageName: String): Boolean {
        try {
            packageManager?.getPackageInfo(packageName, 0)
            return true
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
    }

    /**
     * Stops the listener service and unregisters the receiver registered in onCreate before the
     * activity is torn down.
     */
    override fun onDestroy() {
        Log.d("onDestroy", "onDestroy")
        stopService(Intent(activity, PackageChangeListenerService::class.java))
        unregisterReceiver(receiver)
        super.onDestroy()
    }
    /**
     * Loads the registered user's profile from the server and copies it into AppSettings.user. A
     * guest is ignored. mobileNo and countryCode must be non-null here, because the !! throws
     * otherwise.
     */
    fun refreshUserProfileAndUpdate() {
        Log.d("refreshAppList", "refreshUserProfileAndUpdate MainActivity")
        val user = AppSettings.user
        if (!user.isEmptyUser) {
            API.api?.getProfile(
                activity,
                user.mobileNo!!,
                user.countryCode!!,
                object : SimpleAPICallback() {

                    override fun successOnMain(response: JsonElement) {
                        val json = response.asJsonObject
                        // A field that is JSON null or absent, as in an incomplete profile, reads as "".
                        fun text(key: String) = json[key]?.takeUnless { it.isJsonNull }?.asString ?: ""


                        user.name = text("name")
                        user.email = text("email")
                        user.user_id = text("id")

                        // Keeps only the text before the first space, so a value that carries a
                        // time part loses it. An empty value stays empty.
                        user.dateOfBirth =
                            text("dob").split(" ")[0]


                        user.occupation = text("occupation")
                        user.race = text("race")
                        user.gender = text("gender")
                        user.language = text("language")
                        user.country = text("country")
                        user.state = text("state")
                        user.monthlyIncome = text("monthly_income")
                        // Flag fields count as true only when the text parses to exactly 1. "1"
                        // gives true, while "0", "" or "yes" give false.
                        user.hasCreditCard = text("credit_card").toIntOrNull() == 1
                        user.hasBusiness = text("business").toIntOrNull() == 1
                        user.business_industry = text("business_industry")
                        user.business_url = text("business_url")
                        user.pet_type = text("pet_type")
                        user.pet = text("pet").toIntOrNull() == 1
                        user.kids = text("kids")
                        user.kids_age = text("kids_age")
                        user.hasHouse = text("house").toIntOrNull() == 1
                        user.hasCar = text("car").toIntOrNull() == 1
                        user.hasBike = text("bike").toIntOrNull() == 1
                        user.hasInsurance = text("insurance").toIntOrNull() == 1
                        user.hasParent = text("parent").toIntOrNull() == 1

                        user.referral_code = text("referral_code")
                        user.available_cashout = text("available_cashout")

                        user.pending_cashout = text("pending_cashout")
                        user.email_verified = text("email_verified").toIntOrNull() == 1


                        user.bankName = text("bank_name")
                        user.accountNo = text("account_number")
                        user.accountName = text("account_name")
                        user.icNumber = text("ic_number")

                        // hasBankAccount is true only when all four bank fields are non-blank.
                        if(!user.bankName.toString().isBlank() && !user.accountNo.toString().isBlank() && !user.accountName.toString().isBlank() && !user.icNumber.toString().isBlank())
                        {
                            AppSettings.setHasBankAccount(true);
                        } else AppSettings.setHasBankAccount(false)


                        // The edited user is written back as a whole so that AppSettings holds the
                        // new values.
                        AppSettings.user = user


                        // A JSON null total counts as 0. The view then shows two decimals with the
                        // default locale, so 12.5 is displayed as "RM 12.50".
                        val amountInAccount: Float = if (json["total_cash"].isJsonNull) 0f else json["total_cash"].asFloat

                        AppSettings.amountInAccount = amountInAccount;
                        Log.d("log_cash", "message")
                        amountInAccountView?.setText("RM "+String.format("%.2f", amountInAccount));

                        // These three broadcasts let other screens that listen for name, email or
                        // profile changes reload their data.
                        sendBroadcast(Intent(AppConstants.NAME_UPDATE_ACTION))
                        sendBroadcast(Intent(AppConstants.EMAIL_UPDATE_ACTION))
                        sendBroadcast(Intent(AppConstants.PROFILE_UPDATE_ACTION))

                        // Only one prompt path runs. An incomplete profile takes priority over an
                        // unverified email.
                        if(AppSettings.profileNotCompleted()) {

                            // After a 1000 ms delay, the personal-info screen is opened at most
                            // once for as long as AppConstants.profile_already_open stays true.
                            // The toast is shown on every call that reaches here.
                            Handler().postDelayed(Runnable() {
                                kotlin.run() {
                                    if (!AppConstants.profile_already_open) {

                                        AppConstants.profile_already_open = true;
                                        startActivity(
                                            Intent(
                                                activity,
                                                PersonalInfoActivity::class.java
                                            )
                                        )
                                    }

                                    Toast.makeText(this@MainActivity, getString(R.string.review_profile), Toast.LENGTH_LONG).show();
                                }
                            }, 1000)


                        }else if(user.email_verified == null || user.email_verified == false)
                        {
                            Handler().postDelayed(Runnable() {
                                kotlin.run() {

                                    // Simulates a tap on the profile tab, which switches to the
                                    // account tab through its click listener, and then shows the
                                    // reminder toast.
                                    findViewById<LinearLayout>(R.id.llProfile).performClick();
                                    Toast.makeText(this@MainActivity, "Please verify your email to enjoy using Rewardo.", Toast.LENGTH_LONG).show();
                                }
                            }, 1000)
                        }









                    }


                }
            )
        }
    }
}
