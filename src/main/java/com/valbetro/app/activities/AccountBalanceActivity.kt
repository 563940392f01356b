/*
 * Shows the stored user's wallet, meaning the available and pending amounts and their sum, and
 * runs a cash-out request. A cash-out click passes through a chain of gates: registration, a bank
 * account, a non-blank email and an available balance of at least 10. Only then is the API called.
 * On success the local available balance is zeroed, the labels are redrawn, analytics events go to
 * Facebook and Firebase, and a broadcast is sent. initView must run before setValue, since
 * setValue writes into the views initView looks up.
 */
package com.valbetro.app.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import com.valbetro.app.AppConstants
import com.valbetro.app.AppSettings
import com.valbetro.app.R
import com.valbetro.app.api.API
import com.valbetro.app.api.SimpleAPICallback
import com.valbetro.app.models.User
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.JsonElement

import java.math.RoundingMode
import java.text.DecimalFormat

import kotlinx.android.synthetic.main.activity_account_balance.*

import retrofit2.Call

class AccountBalanceActivity: BaseActivity() {
    /**
     * Filled by initView and dereferenced with !! afterwards, so they are only valid once onCreate
     * has called initView.
     */
    var tvAccountBal:        TextView? = null
    var tvAvailableRM:       TextView? = null
    var tvPendigRM:          TextView? = null
    var btnCashOut:          Button? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_balance)

        initView()
        setValue()

        title = getString(R.string.wallet)

        setSupportActionBar(toolbar)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        toolbar?.setNavigationIcon(R.drawable.ic_keyboard_backspace)

        toolbar!!.setNavigationOnClickListener {
            finish()
            onBackPressed()
        }
        val logger= AppEventsLogger.newLogger(this)


        btntnc.setOnClickListener {
            try{
                val i = Intent(this, Webview::class.java)
                i.putExtra("url", "https://shop.example/terms-conditions/")
                startActivity(i)
            }
            catch (e: Exception)
            {

            }
        }

        btnCashOut!!.setOnClickListener {
            if (!AppSettings.isRegistered) {
                activity.showToast(getString(R.string.not_registered))
                // Request code 37892 marks this launch, and the callback ignores other codes and
                // any result but RESULT_OK. `it` here is the clicked view from the outer listener,
                // handed on so the click can be repeated.
                activity.startActivityForResult(Intent(baseContext, FacebookVerificationActivity::class.java), 37892) { requestCode, resultCode, data ->
                    if (requestCode != 37892) {
                        return@startActivityForResult
                    }

                    if (resultCode != Activity.RESULT_OK) return@startActivityForResult

                    performPostRegisterTasks(it)
                }

                // The remaining gates are skipped for now and are evaluated when
                // performPostRegisterTasks clicks the button again.
                return@setOnClickListener
            }

            // Opens bank account selection and stops, so the user has to press cash out again
            // afterwards.
            if (!AppSettings.hasBankAccount) {
                activity.startActivity(Intent(activity, BankAccountSelectionActivity::class.java))
                activity.showToast(getString(R.string.add_payment_details_first))
                return@setOnClickListener
            }

            val user: User = AppSettings.user

            // An empty user or a blank email falls through to the toast in the else branch.
            if (!user.isEmptyUser &&  user.email.isNotBlank()) {
                // Cash out is refused while the available balance is below 10; a missing one counts as 0.
                if ((AppSettings.user.available_cashout?.toFloatOrNull() ?: 0f) < 10)
                {
                    activity.showToast(getString(R.string.less_than_ten))
                    return@setOnClickListener
                }

                // The button stays disabled while the request runs. Only the error and failure
                // callbacks re-enable it.
                activity.showProgressBar()
                btnCashOut?.isEnabled = false
                API.api?.cashOut(this@AccountBalanceActivity, AppSettings.user, object: SimpleAPICallback() {

                    override fun successOnMain(response: JsonElement) {
                        // Only the available amount is zeroed and the user is written back to
                        // AppSettings. The pending amount is untouched. For example, available
                        // "12.5" with pending "3.0" leaves a total of 3.0.
                        AppSettings.user = AppSettings.user.apply { available_cashout = "0.0" }
                        val user: User = AppSettings.user
                        tvAccountBal!!.text     = getString(R.string.account_balance) + " RM " + (user.available_cashout!!.toDouble() + user.pending_cashout!!.toDouble())

                        // Redraws all three labels from the updated user. With the example above,
                        // the total is formatted by DecimalFormat as "3".
                        setValue()
                        var params = Bundle()
                        params.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS, 1)
                        logger.logEvent("Cashout", params)

                        var mFirebaseAnalytics = FirebaseAnalytics.getInstance(baseContext)
                        var bundle = Bundle()
                        bundle.putInt(FirebaseAnalytics.Param.VALUE, 1)
                        mFirebaseAnalytics.logEvent("cashout", bundle)
                        AlertDialog.Builder(activity)
                            .setTitle(getString(R.string.successful))
                            .setMessage(getString(R.string.cashout_processing))
                            .create()
                            .show()

                        // MainActivity, below this screen, refreshes the profile and balance on this broadcast
                        sendBroadcast(Intent(AppConstants.PACKAGE_CHANGE_ACTION))
                    }

                    override fun errorOnMain(response: JsonElement) {
                        // The error body is read as a JSON object, and its "msg" field is shown
                        // when present.
                        val j = response.asJsonObject

                        activity.hideProgressBar()
                        btnCashOut?.isEnabled = true

                        activity.showToast(j.get("msg")?.asString ?: "Unknown error occurred, please try again")
                    }

                    override fun failureOnMain(call: Call<JsonElement>, t: Throwable) {
                        activity.showToast(t.message ?: "Unknown error occurred, please try again")

                        activity.hideProgressBar()
                        btnCashOut?.isEnabled = true
                    }

                    // Hides the progress bar, which the success callback does not hide on its own.
                    override fun completeOnMain(response: JsonElement?) {
                        activity.hideProgressBar()
                    }
                })
            } else {
                // Reached when the stored user is empty or has a blank email.
                activity.showToast("You need to add an email address in your profile")
            }
        }
    }

    private fun initView() {
        // Underlines the terms-and-conditions link text.
        btntnc.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG)

        tvAccountBal            = findViewById(R.id.tvAccountBal)
        tvAvailableRM           = findViewById(R.id.tvAvailableRM)
        tvPendigRM              = findViewById(R.id.tvPendigRM)
        btnCashOut              = findViewById(R.id.btnCashOut)
    }

    fun setValue()
    {
        try
        {
            val user: User = AppSettings.user
            if (user.available_cashout == null || user.available_cashout!!.isEmpty() ||
                    user.pending_cashout == null || user.pending_cashout!!.isEmpty())
            {
                tvAvailableRM!!.text    = " RM 0.00"
                tvPendigRM!!.text       = " RM 0.00"
                tvAccountBal!!.text     = getString(R.string.account_balance) + " RM 0.00"
                return
            }
            var df: DecimalFormat = DecimalFormat("#.##")
            df.roundingMode = RoundingMode.CEILING
            tvAvailableRM!!.text    = " RM " + user.available_cashout
            tvPendigRM!!.text       = " RM " + user.pending_cashout
            tvAccountBal!!.text     = getString(R.string.account_balance) + " RM " +  df.format(user.available_cashout!!.toDouble() + user.pending_cashout!!.toDouble())
        }
        catch (e: Exception)
        {

        }

    }

    /**
     * v is the cash-out button. Clicking it again reruns the click handler's checks from the
     * start.
     */
    fun performPostRegisterTasks(v: View) {
        // first refresh user profile, no callback needed: MainActivity, below this screen, does it
        sendBroadcast(Intent(AppConstants.PACKAGE_CHANGE_ACTION))

        // then call onClick() again to proceed normal operation
        activity.showToast("Registered successfully")

        v.callOnClick()
    }
}
