package com.valbetro.app.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.valbetro.app.App
import com.valbetro.app.AppSettings
import com.valbetro.app.R
import com.valbetro.app.api.API
import com.valbetro.app.api.SimpleAPICallback
import com.valbetro.app.dialogs.SelectCountryCodeDialog
import com.valbetro.app.utils.DrawableUtils
import com.google.gson.JsonElement

/**
 * Two-step screen: the number form is shown first, then the SMS code form replaces it within the
 * same layout.
 */
class RegisterNumberActivity : BaseActivity() {
    var countryCodeSelected: String? = null
    companion object {
        const val FINISH = "FINISH"
        const val REGISTRATION_REQUIRED = "REGISTRATION_REQUIRED"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Started with FINISH set to true, the activity closes at once without inflating a layout,
        // so a caller can clear it off the stack.
        if (intent.getBooleanExtra(FINISH, false)) {
            finish()
            return
        }

        setContentView(R.layout.activity_register_number)

        proceedWithRegisteringNumber()
    }

    private fun proceedWithRegisteringNumber() {
        findViewById<View>(R.id.numberContainer).visibility = View.VISIBLE
        findViewById<View>(R.id.codeContainer).visibility = View.GONE

        val countryCodeView = findViewById<EditText>(R.id.countryCodeView)
        val numberEditText = findViewById<EditText>(R.id.numberEditText)
        val proceedButton = findViewById<View>(R.id.proceedButton)

        countryCodeView.setOnClickListener {
            // The dialog reports a bare code, so a "+" is prefixed and the field reads like "+44".
            SelectCountryCodeDialog(this) { countryCode, countryName ->
                countryCodeSelected = "+" + countryCode
                countryCodeView.setText(countryCodeSelected)
            }.show()
        }

        proceedButton.run {
            background = DrawableUtils.ripple(
                this@RegisterNumberActivity, DrawableUtils.pressedStateDrawable(
                    DrawableUtils.borderedRaw(this@RegisterNumberActivity, R.color.red, R.color.red, 0, 0, 0, 0),
                    DrawableUtils.borderedRaw(this@RegisterNumberActivity, R.color.dark_red, R.color.dark_red, 0, 0, 0, 0)
                )
            )
            setOnClickListener {
                val number = numberEditText.text.toString()
                // Both the country code and the number must be non-blank. The button is disabled
                // here to block repeat taps.
                if (countryCodeSelected != null && !countryCodeSelected!!.isBlank() && number.isNotBlank()) {
                    isEnabled = false
                    showProgressBar()
                    API.api?.postMobileNumber(activity, number, countryCodeSelected!!, object : SimpleAPICallback() {
                        override fun successOnMain(response: JsonElement) {
                            proceedWithSendingCode(number, countryCodeSelected!!)
                        }

                        override fun errorOnMain(response: JsonElement) {
                            showToast(response.asJsonObject["msg"].asString)
                            isEnabled = true
                        }

                        override fun completeOnMain(response: JsonElement?) {
                            hideProgressBar()
                        }
                    })
                } else {
                    Toast.makeText(this@RegisterNumberActivity, "Please enter your country code and mobile number", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun proceedWithSendingCode(number: String, countryCodeSelected: String) {
        findViewById<View>(R.id.numberContainer).visibility = View.GONE
        findViewById<View>(R.id.codeContainer).visibility = View.VISIBLE

        val numberEditText = findViewById<EditText>(R.id.codeEditText)
        val referralCodeEditText = findViewById<EditText>(R.id.referral_codeEditText)
        val sendCodeButton = findViewById<View>(R.id.sendCodeButton)

        sendCodeButton.run {
            background = DrawableUtils.ripple(
                this@RegisterNumberActivity, DrawableUtils.pressedStateDrawable(
                    DrawableUtils.borderedRaw(this@RegisterNumberActivity, R.color.red, R.color.red, 0, 0, 0, 0),
                    DrawableUtils.borderedRaw(this@RegisterNumberActivity, R.color.dark_red, R.color.dark_red, 0, 0, 0, 0)
                )
            )
            setOnClickListener {
                numberEditText.clearFocus()
                val code = numberEditText.text.toString()
                // Line breaks are stripped from the referral code before it is posted.
                val referralCode = referralCodeEditText.text.toString().replace("\n", "")
                if (code.isEmpty()) {
                    Toast.makeText(this@RegisterNumberActivity, "Please enter code you've received in SMS", Toast.LENGTH_LONG).show()
                    return@setOnClickListener
                }

                showProgressBar()
                API.api?.apply {
                    postOTP(activity, number, countryCodeSelected, code, referralCode, object : SimpleAPICallback() {
                        override fun successOnMain(response: JsonElement) {
                            // The user is stored as registered only after the server accepts the
                            // code. The installed package list is uploaded after that.
                            AppSettings.user = AppSettings.user.apply {
                                mobileNo = number
                                countryCode = countryCodeSelected
                            }
                            AppSettings.setRegistered(true)

                            uploadPackagesList()
                        }

                        override fun errorOnMain(response: JsonElement) {
                            showToast(response.asJsonObject["msg"].asString)
                        }

                        override fun completeOnMain(response: JsonElement?) {
                            // Hides the progress bar shown just before the OTP request.
                            hideProgressBar()
                        }
                    })
                }
            }
        }
    }

    internal fun uploadPackagesList() {
        try {
            // An empty user skips the upload, and the activity stays open.
            if (!AppSettings.user.isEmptyUser) {
                val app = activity!!.application as App
                var packageNames = ""
                // Builds a comma-separated package list. For example, "a.b" and "c.d" give
                // "a.b,c.d,", and the trailing comma is then cut to give "a.b,c.d".
                for (installedApp in App.getAppList(app)) {
                    packageNames += installedApp.packageName
                    packageNames += ","
                }
                packageNames = removeLastChar(packageNames)
                API.api?.postInstallAlready(activity, packageNames, object : SimpleAPICallback() {
                    override fun successOnMain(response: JsonElement) {
                        // The result is set before finish so the caller receives RESULT_OK.
                        setResult(RESULT_OK)
                        finish()

                        // When registration was required on entry, the main screen is opened
                        // instead of returning to a caller.
                        if (intent.getBooleanExtra(REGISTRATION_REQUIRED, false)) {
                            startActivity(Intent(activity, MainActivity::class.java))
                        }
                    }

                    override fun errorOnMain(response: JsonElement) {
                        showToast(response.asJsonObject["msg"].asString)
                    }

                    override fun completeOnMain(response: JsonElement?) {
                        hideProgressBar()
                    }
                })
            }
        } catch (e: Exception) {
            System.out.print(e.message)
        }
    }

    /**
     * Requires a non-empty string; an empty one makes substring throw.
     */
    private fun removeLastChar(str: String): String {
        return str.substring(0, str.length - 1)
    }
}
