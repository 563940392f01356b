/*
 * Shows the current user's profile on a tab and wires up every action on it. onViewCreated fills
 * the name, email and phone fields from AppSettings.user. It registers a BroadcastReceiver that
 * refills those fields on the name and email update actions, then attaches click listeners to each
 * view it finds. Actions that need an account send an unregistered user to
 * FacebookVerificationActivity under request code 37892. A RESULT_OK from there runs
 * performPostRegisterTasks, which refreshes the profile through MainActivity and clicks the
 * original view again. The receiver registered in onViewCreated is unregistered in onDestroyView,
 * so those two must stay paired.
 */
package com.valbetro.app.fragments

import android.app.Activity.RESULT_OK
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.facebook.accountkit.AccountKit
import com.valbetro.app.AppConstants
import com.valbetro.app.AppSettings
import com.valbetro.app.R
import com.valbetro.app.activities.AboutActivity
import com.valbetro.app.activities.AccountBalanceActivity
import com.valbetro.app.activities.BankAccountSelectionActivity
import com.valbetro.app.activities.FacebookVerificationActivity
import com.valbetro.app.activities.MainActivity
import com.valbetro.app.activities.PersonalInfoActivity
import com.valbetro.app.activities.ReferActivity
import com.valbetro.app.activities.WelcomeActivity
import com.valbetro.app.api.API
import com.valbetro.app.api.SimpleAPICallback
import com.valbetro.app.models.User
import com.valbetro.app.utils.Utils
import com.google.android.material.button.MaterialButton
import com.google.gson.JsonElement

class AccountFragment : BaseTabFragment(){

    override fun getLayoutToInflateResId(): Int { return R.layout.fragment_account }
    override fun getTitle(): String = "Profile"
    override fun getTabIconResId(): Int = R.drawable.tab_user_icon
    /**
     * Kept as a field so onDestroyView can unregister the same instance that onViewCreated
     * registered; it is null until onViewCreated runs.
     */
    var receiver : BroadcastReceiver? = null
    override fun onViewCreated() {

        // Each lookup is cast to a nullable TextView, so a layout without the id leaves the local
        // null and the matching update below is skipped; only appVersion and appMode are later
        // forced with !!.
        val userNameView = findViewById(R.id.userNameView) as TextView?
        val userEmailView = findViewById(R.id.userEmailView) as TextView?
        val appVersionView = findViewById(R.id.appVersion) as TextView?
        val appMode = findViewById(R.id.appMode) as TextView?
        
        val userPhoneView = findViewById(R.id.userPhoneView) as TextView?
        val user = AppSettings.user

        // A user for whom isEmptyUser holds has nothing to sign out of, so the button is hidden.
        if(user.isEmptyUser)
            requireView().findViewById<MaterialButton>(R.id.signOut)!!.visibility = View.GONE

        if(userNameView != null)
            // isNotBlank treats an empty or whitespace-only name as missing, so "   " shows the
            // name_not_available string.
            userNameView.text = if(user.name.isNotBlank()) user.name else getString(R.string.name_not_available)

        if(userEmailView != null)
            userEmailView.text = if(user.email.isNotBlank()) user.email else getString(R.string.email_not_available)

        // The placeholder is set first, so if mobileNo is null the !! below throws, the empty
        // catch absorbs it, and the placeholder stays; with countryCode "+1" and mobileNo
        // "5550100" the text becomes "+1 5550100".
        if(userPhoneView != null)
            userPhoneView.text = getString(R.string.mobile_not_available)
        try {
            if (userPhoneView != null)
                userPhoneView.text = if (user.mobileNo!!.isNotBlank()) user.countryCode + " " + user.mobileNo  else getString(
                    R.string.mobile_not_available
                )
        } catch (e: NullPointerException) {

        }

        // Both actions share one filter, and the receiver never checks which one arrived; it
        // rereads and redraws the whole user either way.
        val intentFilter = IntentFilter()
        intentFilter.addAction(AppConstants.NAME_UPDATE_ACTION)
        intentFilter.addAction(AppConstants.EMAIL_UPDATE_ACTION)
        // Refreshes the profile fields when the name or email changes elsewhere in the app.
        receiver = object : BroadcastReceiver()  {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Reads AppSettings.user again rather than the user captured above, so the fields
                // reflect the values stored when the broadcast is received.
                val newUser : User = AppSettings.user
                if(userNameView != null)
                    userNameView.text = if(newUser.name.isNotBlank()) newUser.name else getString(R.string.name_not_available)

                if(userEmailView != null)
                    userEmailView.text = if(newUser.email.isNotBlank()) newUser.email else getString(
                        R.string.email_not_available
                    )

                if(userPhoneView != null)
                    userPhoneView.text = getString(R.string.mobile_not_available)

                try {
                    if(userPhoneView != null)
                        userPhoneView.text = if(newUser.mobileNo!!.isNotBlank()) newUser.countryCode + " " + newUser.mobileNo else getString(R.string.mobile_not_available)
                }catch (e : NullPointerException){

                }

                // This runs after the plain email text is set and overwrites it, so an unverified
                // address "x" shows as "x (Not Verified)" and the resend button appears; a
                // verified or empty email hides the button.
                if(newUser.email.length > 0 && newUser.email_verified == false){
                    if(userEmailView != null)
                        userEmailView.text = newUser.email + " (Not Verified)"
                    if(findViewById(R.id.resend_email) != null)
                        findViewById(R.id.resend_email)?.visibility = View.VISIBLE
                }else {
                    if(findViewById(R.id.resend_email) != null)
                        findViewById(R.id.resend_email)?.visibility = View.GONE
                }

            }
        }
        // Same verification check as in the receiver, applied once at creation so the suffix and
        // resend button are correct before any broadcast arrives.
        val newUser : User = AppSettings.user
        if(newUser.email.length > 0 && newUser.email_verified == false){
            if(userEmailView != null)
                userEmailView.text = newUser.email + " (Not Verified)"
            if(findViewById(R.id.resend_email) != null)
                findViewById(R.id.resend_email)?.visibility = View.VISIBLE
        }else {
            if(findViewById(R.id.resend_email) != null)
                findViewById(R.id.resend_email)?.visibility = View.GONE
        }

        // Registered on the fragment's context; onDestroyView unregisters it, so the receiver
        // lives only as long as this view.
        context?.registerReceiver(receiver, intentFilter)
        if(findViewById(R.id.resend_email) != null){
            findViewById(R.id.resend_email)?.setOnClickListener(object : View.OnClickListener {

                override fun onClick(v: View?) {
                    try {
                        // context!! throws when the fragment is detached, and the surrounding
                        // catch turns that into a click that does nothing.
                        val context = context!!
                        val user = AppSettings.user
                        // Sends the stored email, the user id converted to text and the name; the
                        // toast appears only if the callback reaches completeOnMain.
                        API.api?.resend_email(context, user.email, user.user_id.toString(), user.name, object : SimpleAPICallback(){
                            override fun completeOnMain(response: JsonElement?) {
                                Toast.makeText(getContext(), "Verification email sent, please verify your email and restart Valbetro. Check spam folder if you don't receive the email.",
                                    Toast.LENGTH_LONG).show()
                            }

                        })
                    } catch (e: Exception) {

                    }
                }
            })
        }
        if(findViewById(R.id.editIconView) != null){
            findViewById(R.id.editIconView)?.setOnClickListener(object : View.OnClickListener{

                override fun onClick(view: View?) {
                    try {
                        // A registered user goes straight to PersonalInfoActivity, and the return
                        // keeps the verification flow below from also starting.
                        if(AppSettings.isRegistered){
                            startActivity(Intent(activity, PersonalInfoActivity::class.java))
                            return
                        }
                        activity?.showToast(getString(R.string.not_registered))
                        // This startActivityForResult takes a trailing result lambda, so it is not
                        // the platform method; the lambda ignores any result whose request code is
                        // not 37892 or whose result is not RESULT_OK.
                        activity?.startActivityForResult(
                            Intent(context,
                                FacebookVerificationActivity::class.java), 37892){
                                requstCode, resultCode, data ->
                            if(requstCode != 37892)
                                return@startActivityForResult
                            if(resultCode != RESULT_OK)
                                return@startActivityForResult
                            // view is the clicked edit icon, so after registration its listener
                            // runs again through callOnClick and, if isRegistered is true by then,
                            // opens PersonalInfoActivity.
                            performPostRegisterTasks(view!!)
                        }
                    } catch (e: Exception) {

                    }
                }
            })
        }
        if(findViewById(R.id.addPayment) != null){
            findViewById(R.id.addPayment)?.setOnClickListener(object : View.OnClickListener{

                override fun onClick(view: View?) {
                    try {
                        // Same registration gate as the edit icon, leading to
                        // BankAccountSelectionActivity once the user is registered.
                        if(AppSettings.isRegistered){
                            activity?.startActivity(Intent(
                                activity, BankAccountSelectionActivity::class.java))
                            return
                        }
                        activity?.showToast(getString(R.string.not_registered))
                        activity?.startActivityForResult(
                            Intent(context,
                                FacebookVerificationActivity::class.java), 37892){
                                requstCode, resultCode, data ->
                            if(requstCode != 37892)
                                return@startActivityForResult
                            if(resultCode != RESULT_OK)
                                return@startActivityForResult
                            performPostRegisterTasks(view!!)
                        }
                    } catch (e: Exception) {

                    }
                }
            })
        }
        if(findViewById(R.id.cashOut) != null){
            findViewById(R.id.cashOut)?.setOnClickListener(object : View.OnClickListener{

                override fun onClick(view: View?) {
                    try {

                        // Cash out has no registration check, so the balance screen opens for any
                        // user.
                        activity?.startActivity(
                            Intent(
                                activity,
                                AccountBalanceActivity::class.java
                            )
                        )

                    } catch (e: Exception) {

                    }
                }
            })
        }
        if(findViewById(R.id.signOut) != null){
            findViewById(R.id.signOut)?.setOnClickListener(object : View.OnClickListener{

                override fun onClick(view: View?) {
                    try {
                        // Unregistered users only get a toast here; unlike the other gated
                        // actions, no verification flow starts.
                        if(!AppSettings.isRegistered){
                            activity?.showToast(getString(R.string.not_registered))
                            return
                        }
                        // Sign-out proceeds only after the positive button is confirmed; the
                        // negative button has a null listener, so it just closes the dialog.
                        AlertDialog.Builder(context!!)
                            .setTitle(getString(R.string.awas))
                            .setMessage(getString(R.string.logout_warning))
                            .setPositiveButton(getString(R.string.lbl_proceed),
                                object : DialogInterface.OnClickListener{
                                    override fun onClick(dialog: DialogInterface?, which: Int) {
                                         Toast.makeText(getContext(), "Signing out...", Toast.LENGTH_SHORT).show()
                                        val user = AppSettings.user
                                        // Local state is cleared only inside completeOnMain, so
                                        // the user stays signed in locally unless the API call
                                        // completes through that callback.
                                        API.api?.signout(context!!, user.email, object : SimpleAPICallback(){
                                            override fun completeOnMain(response: JsonElement?) {
                                                // Order: stored settings are wiped, WelcomeActivity
                                                // is started, the AccountKit session is ended, and
                                                // finally the hosting activity finishes so it leaves
                                                // the back stack.
                                                AppSettings.removeEverything()
                                                Toast.makeText(getContext(), "Signed out", Toast.LENGTH_SHORT).show()
                                                startActivity(Intent(activity, WelcomeActivity::class.java))
                                                AccountKit.logOut()
                                               activity?.finish()
                                            }

                                        })
                                    }

                                })
                            .setNegativeButton(getString(R.string.no), null)
                            .create()
                            .show()
                    } catch (e: Exception) {

                    }
                }
            })
        }
        if(findViewById(R.id.terms_and_conditions) != null){
            findViewById(R.id.terms_and_conditions)?.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    try {
                    // The link opens in whichever app handles ACTION_VIEW for it; any exception,
                    // such as no handler, is caught and the click does nothing.
                    val i = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://company.example/terms-conditions/")
                    )
                    startActivity(i)
                    } catch (e: Exception) {

                    }
                }
            })
        }
        if(findViewById(R.id.tvAbout) != null){
            findViewById(R.id.tvAbout)?.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    try {
                        startActivity(Intent(activity, AboutActivity::class.java))
                    } catch (e: Exception) {

                    }
                }
            })
        }
        if(findViewById(R.id.emailValbetroApp) != null){
            findViewById(R.id.emailValbetroApp)?.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    try {
                        // ACTION_SENDTO with a mailto URI limits the handlers to email apps.
                        startActivity(
                            Intent(
                                Intent.ACTION_SENDTO,
                                Uri.parse("mailto:support@company.example")
                            )
                        )
                    } catch (e: Exception) {

                    }
                }
            })
        }
        if(findViewById(R.id.whatsappValbetroApp) != null){
            findViewById(R.id.whatsappValbetroApp)?.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    try {
                        // The app-specific fb URI is tried first; only ActivityNotFoundException
                        // is caught, which startActivity throws when nothing handles that scheme.
                        val facebookIntent =
                            Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"))
                        startActivity(facebookIntent)
                    } catch (e: ActivityNotFoundException) {
                        // Facebook app not installed, fall back to the browser
                        val facebookIntent =
                            Intent(Intent.ACTION_VIEW, Uri.parse("https://facebook.com/000000000000000"))
                        startActivity(facebookIntent)
                    }
                }
            })
        }
        if(findViewById(R.id.referValbetroApp) != null){
            findViewById(R.id.referValbetroApp)?.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    try {
                        // The registration check comes before ReferActivity here; v is the clicked
                        // view, handed on so it can be clicked again after registration.
                        if(!AppSettings.isRegistered){
                            activity?.showToast(getString(R.string.not_registered))
                            activity?.startActivityForResult(
                                Intent(context,
                                    FacebookVerificationActivity::class.java), 37892){
                                    requstCode, resultCode, data ->
                                if(requstCode != 37892)
                                    return@startActivityForResult
                                if(resultCode != RESULT_OK)
                                    return@startActivityForResult
                                performPostRegisterTasks(v!!)
                            }
                            return
                        }
                    startActivity(Intent(activity, ReferActivity::class.java))
                    } catch (e: Exception) {

                    }
                }
            })
        }
        // Both views are forced with !!, so the layout must contain appVersion and appMode; each
        // text is a label resource followed by a fixed literal.
        appVersionView!!.text = getString(R.string.version) + "0.68"
        appMode!!.text = getString(R.string.mode) + "release"
    }

    // Refreshes the profile after registration and repeats the action that was clicked.
    fun performPostRegisterTasks(v : View){
        // The cast to MainActivity throws for any other host, and the empty catch then skips the
        // refresh, the toast and the repeated click together.
        try {
            (activity as MainActivity).refreshUserProfileAndUpdate()
            activity?.showToast("Registered successfully")
            // callOnClick reruns the listener of the view that started registration, so the user
            // reaches the screen they first asked for without tapping again.
            v.callOnClick()
        } catch (e: Exception) {

        }
    }

    /**
     * Shows a toast when com.whatsapp is not installed; when it is installed, number goes
     * unencoded into the phone query parameter with empty text, and nothing happens if the intent
     * does not resolve.
     */
    fun whatapp (number : String) {
        val packageManager = activity!!.packageManager
        if (Utils.isPackageInstalled("com.whatsapp", packageManager)) {
            val i = Intent(Intent.ACTION_VIEW)
            try {
                val url = "https://api.whatsapp.com/send?phone=$number&text="
                // setPackage limits resolution to that one package, so resolveActivity returns
                // null instead of picking a browser when the package cannot handle the link.
                i.setPackage("com.whatsapp")
                i.data = Uri.parse(url)
                if (i.resolveActivity(packageManager) != null) {
                    startActivity(i)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            Toast.makeText(
                context,
                "Whatsapp not install in your mobile",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    val facebookPageURL: String
        get() {
            // Computed on every read: an installed Facebook app at or above the versionCode
            // threshold gets the facewebmodal form, one below it gets the page form, and a missing
            // package falls back to the web link.
            val packageManager = context!!.packageManager
            return try {
                val versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode
                if (versionCode >= 3002850) {
                    "fb://facewebmodal/f?href=https://www.facebook.com/companypage"
                } else {
                    "fb://page/companypage"
                }
            } catch (e: PackageManager.NameNotFoundException) {
                "https://www.facebook.com/companypage"
            }
        }

    override fun onDestroyView() {
        // Unregistered before super, so no broadcast can reach the handler, which writes to views
        // captured from this hierarchy, while the view is being torn down.
        context?.unregisterReceiver(receiver)
        super.onDestroyView()
    }

}
