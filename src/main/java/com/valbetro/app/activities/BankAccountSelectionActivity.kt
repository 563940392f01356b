/*
 * Shows and edits the stored user's bank details. It fills a bank spinner and three text fields
 * from AppSettings.user, checks the fields on save, writes them back and posts them through
 * API.api. updateUI rebuilds the whole screen, and it runs at creation, on every resume and on
 * each PROFILE_UPDATE_ACTION broadcast, so the fields are refilled from AppSettings.user each
 * time. The receiver field holds at most one receiver: onResume swaps it for a new one, and onStop
 * unregisters it and sets it to null, so these calls must stay paired. A successful post marks the
 * user as having a bank account, logs an add-payment event to Facebook App Events and Firebase
 * Analytics, and closes the screen.
 */
package com.valbetro.app.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.widget.Toolbar
import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import com.valbetro.app.AppConstants
import com.valbetro.app.AppSettings
import com.valbetro.app.R
import com.valbetro.app.api.API
import com.valbetro.app.api.SimpleAPICallback
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.JsonElement

class BankAccountSelectionActivity : BaseActivity() {
    /**
     * Label of the placeholder first spinner entry; it is read from resources here before updateUI
     * first needs it.
     */
    private var noBankSpecified = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bank_account_selection)
        title = getString(R.string.payment_method)
        noBankSpecified = getString(R.string.no_bank_specified)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        findViewById<Toolbar>(R.id.toolbar)?.setNavigationIcon(R.drawable.ic_keyboard_backspace)
        findViewById<Toolbar>(R.id.toolbar)!!.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
                onBackPressed()
            }

        })

        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                updateUI()
            }
        }
        this.registerReceiver(receiver, IntentFilter(AppConstants.PROFILE_UPDATE_ACTION))
        // onResume, which follows onCreate, unregisters this receiver, registers a new one and
        // fills the screen again.
        updateUI()
    }

    override fun onResume() {
        super.onResume()
        // The receiver registered before (in onCreate) is replaced, not kept beside the new one.
        receiver?.let { unregisterReceiver(it) }
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                updateUI()
            }
        }
        this.registerReceiver(receiver, IntentFilter(AppConstants.PROFILE_UPDATE_ACTION))
        updateUI()
    }

    /**
     * Unregisters the receiver held in the field, the only one registered.
     */
    override fun onStop() {
        this.unregisterReceiver(receiver)
        // Cleared so that the receiver?.let in onResume skips a receiver that has already been
        // unregistered.
        receiver = null
        super.onStop()
    }

    /**
     * Closes the screen directly instead of running the default back handling.
     */
    override fun onBackPressed() {
        finish()
    }

    private var backButton: Button? = null
    private var receiver: BroadcastReceiver? = null


    private fun updateUI() {
        // Captured by the spinner listener and read by the save handler; it stays empty until the
        // spinner reports a selection.
        var selectedBank = ""

        val banks = resources.getStringArray(R.array.banks).toMutableList()
        // Index 0 is the placeholder, so bank i of the resource array sits at position i + 1; for
        // example, banks A, B give [placeholder, A, B].
        banks.add(0, noBankSpecified)

        val accountNoView = findViewById<EditText>(R.id.accountNumberView)
        val accountNameView = findViewById<EditText>(R.id.accountNameView)
        val icNumberView = findViewById<EditText>(R.id.icNumberView)
        val banksListView = findViewById<Spinner>(R.id.banksListView)
        val arrayAdapter = ArrayAdapter(this@BankAccountSelectionActivity, android.R.layout.simple_spinner_dropdown_item, banks)


        // Every updateUI call attaches a new adapter and new listeners, and these replace the ones
        // set before.
        banksListView.adapter = arrayAdapter
        banksListView.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                selectedBank = banks[position]
            }

        }
        val user = AppSettings.user

        accountNoView.setText(user.accountNo)
        accountNameView.setText(user.accountName)
        // Finds the saved bank by name; with [placeholder, A, B] and bankName B, this selects
        // position 2.
        banksListView.setSelection(banks.indexOf(user.bankName))
        icNumberView.setText(user.icNumber)

        val logger = AppEventsLogger.newLogger(this@BankAccountSelectionActivity)

        // The checks run in order and only the first failure is shown: the placeholder bank, then
        // account number, account name and IC number, each rejected when blank or only whitespace.
        findViewById<Button>(R.id.saveButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (banksListView.selectedItemPosition == 0) {
                    showToast(getString(R.string.error_bank))
                } else if (accountNoView.text.toString().isBlank()) {
                    showToast(getString(R.string.error_account_number))
                } else if (accountNameView.text.toString().isBlank()) {
                    showToast(getString(R.string.error_account_name))
                } else if (icNumberView.text.toString().isBlank()) {
                    showToast(getString(R.string.error_ic_number))
                } else {
                    showProgressBar()
                    val user = AppSettings.user
                    user.accountNo = accountNoView.text.toString()
                    user.accountName = accountNameView.text.toString()
                    user.icNumber = icNumberView.text.toString()
                    user.bankName = selectedBank
                    // The edited user is stored in AppSettings before the request is sent,
                    // whatever its result.
                    AppSettings.user = user
                    API.api?.postBankDetails(activity, user,
                            object : SimpleAPICallback() {
                                override fun successOnMain(response: JsonElement) {
                                    // The response is read as a JSON object, and its msg member is
                                    // shown as text.
                                    val json = response.asJsonObject
                                    AppSettings.setHasBankAccount(true)
                                    showToast(json["msg"].asString)

                                    val params = Bundle()

                                    // The Facebook event marks success with 1; the Firebase event
                                    // below carries 1 as its value.
                                    params.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS, 1)
                                    logger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_PAYMENT_INFO, params)

                                    val firebaseAnalytics = FirebaseAnalytics.getInstance(baseContext)
                                    val bundle = Bundle()
                                    bundle.putInt(FirebaseAnalytics.Param.VALUE, 1)
                                    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_PAYMENT_INFO, bundle)

                                    // hideProgressBar clears its field, so a second call from
                                    // completeOnMain finds nothing to dismiss.
                                    hideProgressBar()
                                    finish()
                                }

                                // Hides the indicator when the request completes; the response may
                                // be null here.
                                override fun completeOnMain(response: JsonElement?) {
                                    hideProgressBar()
                                }
                            }
                    )
                }

            }
        })
    }
}
