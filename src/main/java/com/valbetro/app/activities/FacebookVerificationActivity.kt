/*
 * Registers a user by phone number, either through Firebase phone verification with an SMS code or
 * through Google sign-in followed by a server check of a typed code, and then reports the
 * installed package list. onCreate wires the buttons and the Firebase callbacks. The callbacks
 * reveal the step2 section and save storedVerificationId, and sendCode uses that id to choose
 * between the Firebase path and the server verifyCode path. Both paths end in
 * proceedWithSendingCode, which writes the number into AppSettings and calls uploadPackagesList,
 * and that call finishes the screen on success. The Account Kit login helpers chain private
 * OnCompleteListener objects, keyed by permission request codes, so the login starts only after
 * any needed permission is granted.
 */
package com.valbetro.app.activities

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.facebook.accountkit.AccountKit
import com.facebook.accountkit.ui.AccountKitActivity
import com.facebook.accountkit.ui.AccountKitConfiguration
import com.facebook.accountkit.ui.LoginType
import com.valbetro.app.App
import com.valbetro.app.AppSettings
import com.valbetro.app.R
import com.valbetro.app.api.API
import com.valbetro.app.api.SimpleAPICallback
import com.valbetro.app.dialogs.ProgressHUD
import com.valbetro.app.utils.Utils
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.TaskExecutors
import com.google.android.material.button.MaterialButton
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.gson.JsonElement
import com.kaopiz.kprogresshud.KProgressHUD

import java.util.concurrent.TimeUnit

/**
 * The screen's sections step1 and step2 start hidden or shown according to the layout; the methods
 * below toggle them as each verification stage succeeds or fails.
 */
class FacebookVerificationActivity : BaseActivity() {

    /**
     * Assigned in onCreate; being lateinit, any sign-in call made before onCreate throws.
     */
    private lateinit var auth: FirebaseAuth
    /**
     * Built at the end of onCreate and handed to verifyPhoneNumber by sendNumber, so sendNumber
     * relies on onCreate having completed.
     */
    internal lateinit var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks
    lateinit var mGoogleSignInClient: GoogleSignInClient
    lateinit var mGoogleSignInOptions: GoogleSignInOptions
    /**
     * Checked for null and for being shown before every dismiss, so the callbacks can run whether
     * or not a HUD exists.
     */
    private var mProgressHUD: ProgressHUD? = null
    /**
     * Shared by onActivityResult and uploadPackagesList; each new show replaces the reference, and
     * the callbacks dismiss whichever HUD is current.
     */
    internal var progress: KProgressHUD? = null


    /**
     * Requests an ID token for the web client id so the Google result can be turned into a
     * credential, and requests the email, which onActivityResult copies into new_email.
     */
    private fun configureGoogleSignIn() {

        mGoogleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken( getString(R.string.default_web_client_id)).requestEmail().build()
        mGoogleSignInClient = GoogleSignIn.getClient(this, mGoogleSignInOptions)
    }

    /**
     * Disables the Google button while the account chooser is open so it cannot be launched twice;
     * onActivityResult and the registerWithGmail error callback turn it back on.
     */
    private fun signIn() {
        val google_sign_in_btn = findViewById<MaterialButton>(R.id.google_button)
        google_sign_in_btn.isEnabled = false
        val signInIntent = mGoogleSignInClient.signInIntent
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    /**
     * Has the same value, 1, as FRAMEWORK_REQUEST_CODE, so onActivityResult treats any result with
     * request code 1 as a Google sign-in result.
     */
    val RC_SIGN_IN = 1

    /**
     * Turns the Google ID token into a Firebase credential, with no access token; the outcome is
     * only reported in a toast.
     */
    private fun firebaseAuthWithGoogle(acct: GoogleSignInAccount) {

        val credential = GoogleAuthProvider.getCredential(acct.idToken, null)
        auth.signInWithCredential(credential)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        Toast.makeText(this@FacebookVerificationActivity, "Google sign in successful", Toast.LENGTH_LONG).show()

                    } else {
                        Toast.makeText(this@FacebookVerificationActivity, "Google sign in failed", Toast.LENGTH_LONG).show()
                    }
                }
    }

    /**
     * Sets up the layout, the device token, the Google client, the button listeners and the phone
     * verification callbacks, in that order.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A launch carrying the FINISH extra closes the screen at once, before any view or sign-in
        // setup.
        if (intent.getBooleanExtra(FINISH, false)) {
            finish()
            return
        }

        setContentView(R.layout.activity_facebook_verification)

        // Keeps an existing device token and generates one only when the stored value is empty.
        AppSettings.deviceToken = AppSettings.deviceToken.ifEmpty { Utils.generateDeviceToken(this) }

        // On a fresh start with an Account Kit token present, logs out and finishes; there is no
        // return here, so the setup below still runs.
        if (AccountKit.getCurrentAccessToken() != null && savedInstanceState == null) {
            AccountKit.logOut()
            finish()
        }
        auth = FirebaseAuth.getInstance()
        configureGoogleSignIn()


        val google_sign_in_btn = findViewById<MaterialButton>(R.id.google_button)
        // Signing out first makes the Google chooser appear on every tap instead of silently
        // reusing the last account.
        google_sign_in_btn.setOnClickListener {
            mGoogleSignInClient.signOut()

            // The number must start with "+" and be longer than 10 characters: "+447700900123" (13
            // characters) passes, while "07700900123" fails and shows the invalid-number dialog.
            if (findViewById<EditText>(R.id.txtphonenumber).text.toString().length > 10 && findViewById<EditText>(R.id.txtphonenumber).text.toString().startsWith("+")) {
                signIn()
            } else {
                AlertDialog.Builder(activity)
                        .setTitle(getString(R.string.invalid_mobile_number))
                        .setMessage(getString(R.string.invalid_mobile_number2))
                        .setPositiveButton(getString(R.string.okay)) { _, _ -> }
                        .setCancelable(false)
                        .create()
                        .show()
            }

        }


        val sendPhoneNumber = findViewById<MaterialButton>(R.id.sendNumberButton)
        sendPhoneNumber.setOnClickListener { onLoginPhone() }

        val sendPhoneCode = findViewById<MaterialButton>(R.id.sendPhoneCode)
        sendPhoneCode.setOnClickListener { sendCode() }

        callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            // Called when Firebase verifies the number without the user typing a code; the sign-in
            // starts at once, and the SMS code, when present, is shown in step2 for the user to
            // see.
            override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                if (mProgressHUD != null && mProgressHUD!!.isShowing) {
                    mProgressHUD!!.dismiss()
                }

                Log.d("xxy", "onVerificationCompleted:$credential")
                signInWithPhoneAuthCredential(credential)

                if (credential.smsCode != null) {
                    val step2 = findViewById<LinearLayout>(R.id.step2)
                    step2.visibility = View.VISIBLE;
                    val txtcode = findViewById<EditText>(R.id.txtcode)
                    txtcode.setText(credential.smsCode)
                } else {
                    val step2 = findViewById<LinearLayout>(R.id.step2)
                    step2.visibility = View.GONE;
                }


            }

            // Re-enables the sendPhoneNumber view so the user can retry, and hides step2 because
            // no code is pending.
            override fun onVerificationFailed(e: FirebaseException) {
                showToast(e.message.toString())

                if (mProgressHUD != null && mProgressHUD!!.isShowing) {
                    mProgressHUD!!.dismiss()
                }

                val sendPhoneNumber = findViewById<TextView>(R.id.sendPhoneNumber)
                sendPhoneNumber.isEnabled = true

                val step2 = findViewById<LinearLayout>(R.id.step2)
                step2.visibility = View.GONE


                Log.w("xxy", "onVerificationFailed", e)

                if (e is FirebaseAuthInvalidCredentialsException) {

                } else if (e is FirebaseTooManyRequestsException) {
                }
            }

            // Disables sendPhoneNumber and shows step2 so the user can type the code. The saved
            // verificationId is what sendCode later pairs with that code.
            override fun onCodeSent(
                    verificationId: String,
                    token: PhoneAuthProvider.ForceResendingToken) {


                if (mProgressHUD != null && mProgressHUD!!.isShowing) {
                    mProgressHUD!!.dismiss()
                }
                val sendPhoneNumber = findViewById<TextView>(R.id.sendPhoneNumber)
                sendPhoneNumber.isEnabled = false

                val step2 = findViewById<LinearLayout>(R.id.step2)
                step2.visibility = View.VISIBLE

                // Despite the variable name, this looks up R.id.sendPhoneNumber, so the "Code
                // Sent" label goes on the same view that was just disabled.
                val sendPhoneCode = findViewById<TextView>(R.id.sendPhoneNumber)
                sendPhoneCode.text = "Code Sent"
                showToast("Code successfully sent. If you don't receive the code, you can re-send after 1 minute")


                Log.d("xxy", "onCodeSent:" + verificationId)

                // Save verification ID so it can be used later
                storedVerificationId = verificationId
                Log.d("xxy", storedVerificationId)
            }

            // Runs once the 60-second timeout passed by sendNumber expires without auto-retrieval;
            // relabels sendPhoneNumber as "Resend Code" and enables it.
            override fun onCodeAutoRetrievalTimeOut(verificationId: String) {


                if (mProgressHUD != null && mProgressHUD!!.isShowing) {
                    mProgressHUD!!.dismiss()
                }
                val sendPhoneNumber = findViewById<TextView>(R.id.sendPhoneNumber)
                sendPhoneNumber.text = "Resend Code"
                val sendPhoneNumber2 = findViewById<TextView>(R.id.sendPhoneNumber)
                sendPhoneNumber2.isEnabled = true


                Log.d("xxy", "onCodeAutoRetrievalTimeOut:" + verificationId)
            }
        }// END: onVerificationStateChangedCallbacks

    }


    /**
     * Stays empty until onCodeSent sets it; sendCode uses emptiness to choose the server
     * email-code path over the Firebase path.
     */
    private var storedVerificationId: String = ""
    private var resendToken: String = ""


    /**
     * Re-enables sendPhoneCode whatever the outcome. The listener is tied to this activity, so
     * Firebase drops it when the activity stops.
     */
    private fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {
        auth.signInWithCredential(credential)
                .addOnCompleteListener(this) { task ->
                    val sendPhoneCode = findViewById<MaterialButton>(R.id.sendPhoneCode)
                    sendPhoneCode.isEnabled = true
                    if (task.isSuccessful) {
                        Log.d("xxy", "signInWithCredential:success")
                        // Splits the raw field into calling code and national number. For
                        // "+4407700900123" with "+44" in the list: drop 3 characters gives
                        // "07700900123", and trimStart('0') gives "7700900123".
                        val number = findViewById<EditText>(R.id.txtphonenumber).text.toString()
                        val country = callingCode(number)
                        proceedWithSendingCode(number.drop(country.length).trimStart('0'), country)
                    } else {
                        Log.w("xxy", "signInWithCredential:failure", task.exception)
                        showToast("Verification failed")
                    }
                }
    }


    /**
     * Handles only RC_SIGN_IN. getResult throws ApiException when Google sign-in fails, and the
     * catch block re-enables the button.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // Google Sign In was successful
                val account = task.getResult(ApiException::class.java)

                // new_email is read later by sendCode and sent to verifyCode alongside
                // email_in_db.
                new_email = account!!.email.toString()

                val country = callingCode(findViewById<EditText>(R.id.txtphonenumber).text.toString())
                var code = findViewById<EditText>(R.id.txtphonenumber).text.toString().drop(country.length)

                // Strips leading zeros the same way as signInWithPhoneAuthCredential and sendCode,
                // so each path sends the same national number.
                code = code.trimStart('0')

                progress = KProgressHUD.create(activity)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel("Please wait")
                        .setCancellable(true)
                        .setAnimationSpeed(2)
                        .setDimAmount(0.5f)
                        .show()

                // Sends the Google email, the national number, the calling code and the referral
                // field text to the server.
                API.api?.registerWithGmail(activity, account.email.toString(), code, country,
                        findViewById<EditText>(R.id.referral_codeEditText).text.toString(),
                        object : SimpleAPICallback() {
                            override fun successOnMain(response: JsonElement) {
                                progress?.dismiss()
                                Log.d("nav1", response.toString())
                                // The response must be an object with an integer "success" and a
                                // string "msg"; a missing key makes these reads throw.
                                val status = response.asJsonObject.get("success").asInt
                                val msg = response.asJsonObject.get("msg").asString
                                // Status 1 completes registration immediately. Any other status
                                // shows step2 and the server message, and the user then types the
                                // code that sendCode checks through verifyCode.
                                if (status == 1) {
                                    proceedWithSendingCode(code, country)
                                } else {
                                    val step2 = findViewById<LinearLayout>(R.id.step2)
                                    step2.visibility = View.VISIBLE
                                    showToast(msg)
                                }
                            }

                            // Re-enables the Google button so the user can retry; step2 is left as
                            // it was.
                            override fun errorOnMain(response: JsonElement) {
                                progress?.dismiss()
                                val google_sign_in_btn = findViewById<MaterialButton>(R.id.google_button)
                                google_sign_in_btn.isEnabled = true
                            }

                            override fun completeOnMain(response: JsonElement?) {
                                progress?.dismiss()
                            }
                        })

            } catch (e: ApiException) {
                val google_sign_in_btn = findViewById<MaterialButton>(R.id.google_button)
                google_sign_in_btn.isEnabled = true
                Toast.makeText(this, "Google sign in failed!", Toast.LENGTH_LONG).show()
            }

        }
    }

    /**
     * Permission request codes start at 4000 and increase by one per request, so pending requests
     * never share a code.
     */
    private var nextPermissionsRequestCode = 4000
    /**
     * Holds the listener to resume for each pending permission request code. Entries are removed
     * when the result arrives or when the user declines the rationale dialog.
     */
    private val permissionsListeners = HashMap<Int, OnCompleteListener>()

    /**
     * Shows a toast and nothing more.
     */
    fun testsms(view: View) {
        showToast("TEST BUTTON CLICKED")

    }

    /**
     * Hides step2 and the keyboard, then starts Firebase verification of the raw field text.
     * Firebase expects that text in international form with the leading "+". Callbacks arrive on
     * the main thread, and the timeout is 60 seconds.
     */
    fun sendNumber(view: View) {

        val step2 = findViewById<LinearLayout>(R.id.step2)
        step2.visibility = View.GONE
        Log.d("xxy", "sendNumber " + findViewById<EditText>(R.id.txtphonenumber).text.toString())
        val imm = baseContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                findViewById<EditText>(R.id.txtphonenumber).text.toString(), // Phone number to verify
                60, // Timeout duration
                TimeUnit.SECONDS, // Unit of timeout
                TaskExecutors.MAIN_THREAD, // Executor for the callbacks
                callbacks)        // OnVerificationStateChangedCallbacks


    }

    /**
     * Submits the typed code. The field is split into calling code and national number here
     * because both server paths and proceedWithSendingCode need them separately.
     */
    fun sendCode() {
        val country = callingCode(findViewById<EditText>(R.id.txtphonenumber).text.toString())
        var code = findViewById<EditText>(R.id.txtphonenumber).text.toString().drop(country.length)

        code = code.trimStart('0')


        // A non-empty verification id means Firebase sent an SMS, so the code is checked by
        // Firebase. Otherwise it is checked by the server against the emails.
        if (storedVerificationId.isNotEmpty()) {
            if (storedVerificationId.isNotEmpty() && findViewById<EditText>(R.id.txtcode).text.toString().isNotEmpty()) {

                val sendPhoneCode = findViewById<MaterialButton>(R.id.sendPhoneCode)
                sendPhoneCode.isEnabled = false

                // The button stays disabled until signInWithPhoneAuthCredential's listener
                // re-enables it.
                val credential = PhoneAuthProvider.getCredential(storedVerificationId, findViewById<EditText>(R.id.txtcode).text.toString())
                signInWithPhoneAuthCredential(credential)
            } else {
                val sendPhoneCode = findViewById<MaterialButton>(R.id.sendPhoneCode)
                sendPhoneCode.isEnabled = true;
                showToast("Please enter a valid code")
            }

        } else {


            // This path needs only a non-empty code; the button is disabled until one of the
            // callbacks below re-enables it.
            if (findViewById<EditText>(R.id.txtcode).text.toString().isNotEmpty()) {
                val sendPhoneCode = findViewById<MaterialButton>(R.id.sendPhoneCode)
                sendPhoneCode.isEnabled = false

                // The typed code is replaced by asterisks in this log line.
                Log.d("nav1", code + " - " + "****" + " - " + email_in_db + " - " + new_email)
                API.api?.verifyCode(activity, code, findViewById<EditText>(R.id.txtcode).text.toString(), email_in_db, new_email, object : SimpleAPICallback() {
                    override fun successOnMain(response: JsonElement) {
                        val authWithGmailLoginBtn = findViewById<MaterialButton>(R.id.sendPhoneCode)
                        authWithGmailLoginBtn.isEnabled = true
                        Log.d("nav1", response.toString())

                        val status = response.asJsonObject.get("success").asInt
                        var msg = response.asJsonObject.get("msg").asString

                        Log.d("nav1", status.toString())
                        // Status 1 completes registration and logs a "login_with_gmail" analytics
                        // event with value 1.
                        if (status == 1) {
                            Log.d("nav1", "status is 1")
                            proceedWithSendingCode(code.toString(), country.toString())

                            val bundle = Bundle()
                            bundle.putString("fb_registration_method", "Login with Gmail")
                            val firebaseAnalytics = FirebaseAnalytics.getInstance(baseContext)
                            val firebase_bundle = Bundle()
                            firebase_bundle.putInt(FirebaseAnalytics.Param.VALUE, 1)
                            firebaseAnalytics.logEvent("login_with_gmail", firebase_bundle)
                        }
                        // Only status 0 shows the server message; any other non-1 status just
                        // re-enables the button.
                        if (status == 0) {
                            showToast(msg)
                        }

                    }

                    override fun errorOnMain(response: JsonElement) {
                        Log.d("nav1", response.toString())

                        val authWithGmailLoginBtn = findViewById<MaterialButton>(R.id.sendPhoneCode)
                        authWithGmailLoginBtn.isEnabled = true
                    }

                    // Re-enables the button again so it ends up enabled on every outcome.
                    override fun completeOnMain(response: JsonElement?) {
                        Log.d("nav1", response.toString())

                        val authWithGmailLoginBtn = findViewById<MaterialButton>(R.id.sendPhoneCode)
                        authWithGmailLoginBtn.isEnabled = true
                    }
                })

            } else {

                val sendPhoneCode = findViewById<MaterialButton>(R.id.sendPhoneCode)
                sendPhoneCode.isEnabled = true
                showToast("Please enter a valid code. Do check your email for the code.")
            }
        }


    }

    /**
     * Only shows a toast.
     */
    fun onGmailLogin(view: View) {
        showToast("onGmailLogin Clicked")

    }


    /**
     * The referral code is optional. An empty field reveals step1 at once and locks the field and
     * the button; a non-empty code is first checked by the server.
     */
    fun onLoginPhone() {
        if (findViewById<EditText>(R.id.referral_codeEditText).text.toString().isNullOrEmpty()) {
            val step1 = findViewById<LinearLayout>(R.id.step1)
            step1.visibility = View.VISIBLE
            val authWithMobileLoginBtn = findViewById<MaterialButton>(R.id.sendNumberButton)
            authWithMobileLoginBtn.isEnabled = false
            findViewById<EditText>(R.id.referral_codeEditText).isEnabled = false

        } else {
            showProgressBar()

            val the_referral_code = findViewById<EditText>(R.id.referral_codeEditText).text

            // The empty-string prefix turns the field's Editable into a String.
            API.api?.getReferralCode(activity, "" + the_referral_code, object : SimpleAPICallback() {

                // An accepted referral code reveals step1 and disables the button so the check is
                // not repeated.
                override fun successOnMain(response: JsonElement) {
                    hideProgressBar()
                    val authWithMobileLoginBtn = findViewById<MaterialButton>(R.id.sendNumberButton)
                    authWithMobileLoginBtn.isEnabled = false
                    val step1 = findViewById<LinearLayout>(R.id.step1)
                    step1.visibility = View.VISIBLE
                }

                // A rejected code hides step1. The referral field stays editable, so the user can
                // correct it and tap again.
                override fun errorOnMain(response: JsonElement) {
                    hideProgressBar()
                    val step1 = findViewById<LinearLayout>(R.id.step1)
                    step1.visibility = View.GONE


                }

                override fun completeOnMain(response: JsonElement?) {
                    hideProgressBar()
                }
            })
        }

    }


    /**
     * Builds an Account Kit configuration that returns a token and skips the initial SMS button.
     * It then runs getAccountsCompleteListener, which either launches the login directly or first
     * requests a permission and launches once it is granted.
     */
    private fun onLogin(loginType: LoginType) {

        val intent = Intent(this, AccountKitActivity::class.java)
        val configurationBuilder = AccountKitConfiguration.AccountKitConfigurationBuilder(
                loginType, AccountKitActivity.ResponseType.TOKEN)
        configurationBuilder.setEnableInitialSmsButton(false)

        val configuration = configurationBuilder.build()

        intent.putExtra(
                AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION,
                configuration)
        val startAccountKitListener: OnCompleteListener = object : OnCompleteListener {
            override fun onComplete() {
                startActivityForResult(intent, FRAMEWORK_REQUEST_CODE)
            }
        }
        var getAccountsCompleteListener: OnCompleteListener = startAccountKitListener


        // Without Google Play services, ask for the needed permission before starting the login
        when (loginType) {
            // For EMAIL without Google Play services, GET_ACCOUNTS is requested first. If it is
            // denied, startAccountKitListener never runs and the login does not start.
            LoginType.EMAIL -> if (!isGooglePlayServicesAvailable()) {
                getAccountsCompleteListener = object : OnCompleteListener {
                    override fun onComplete() {
                        requestPermissions(
                                Manifest.permission.GET_ACCOUNTS,
                                R.string.permissions_get_accounts_title,
                                R.string.permissions_get_accounts_message,
                                startAccountKitListener)
                    }
                }
            }
            // For PHONE, READ_PHONE_STATE is requested only when the configuration reads phone
            // state and Play services are unavailable; otherwise the login launches directly.
            LoginType.PHONE -> if (configuration.isReadPhoneStateEnabled && !isGooglePlayServicesAvailable()) {
                getAccountsCompleteListener = object : OnCompleteListener {
                    override fun onComplete() {
                        requestPermissions(
                                Manifest.permission.READ_PHONE_STATE,
                                R.string.permissions_read_phone_state_title,
                                R.string.permissions_read_phone_state_message,
                                startAccountKitListener)
                    }
                }
            }
            else -> {
            }

        }
        getAccountsCompleteListener.onComplete()


    }

    /**
     * True only when Google Play services reports SUCCESS for this device.
     */
    private fun isGooglePlayServicesAvailable(): Boolean {
        return GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS
    }

    /**
     * Performs the same Play services check as isGooglePlayServicesAvailable.
     */
    private fun canReadSmsWithoutPermission(): Boolean {
        return GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS
    }

    /**
     * A single-method callback that lets each permission step chain into the next.
     */
    private interface OnCompleteListener {
        fun onComplete()
    }

    /**
     * Overloads the platform requestPermissions(Array, Int); the calls that pass arrayOf(...)
     * reach the platform method. Below API 23 permissions are granted at install, so the listener
     * runs at once.
     */
    private fun requestPermissions(
            permission: String,
            rationaleTitleResourceId: Int,
            rationaleMessageResourceId: Int,
            listener: OnCompleteListener?) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            listener?.onComplete()
            return
        }
        checkRequestPermissions(
                permission,
                rationaleTitleResourceId,
                rationaleMessageResourceId,
                listener)
    }

    /**
     * Continues at once when the permission is already granted. Otherwise it stores the listener
     * under a new code and either shows a rationale dialog or requests directly. The listener must
     * be non-null here or the !! throws.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private fun checkRequestPermissions(
            permission: String,
            rationaleTitleResourceId: Int,
            rationaleMessageResourceId: Int,
            listener: OnCompleteListener?) {
        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            listener?.onComplete()
            return
        }
        // Post-increment: the first request gets 4000 and the next gets 4001.
        val requestCode = nextPermissionsRequestCode++
        permissionsListeners[requestCode] = listener!!
        // Choosing "yes" in the dialog sends the request; choosing "no" drops the stored listener,
        // so the chain ends without a result.
        if (shouldShowRequestPermissionRationale(permission)) {
            android.app.AlertDialog.Builder(this)
                    .setTitle(rationaleTitleResourceId)
                    .setMessage(rationaleMessageResourceId)
                    .setPositiveButton(android.R.string.yes) { _, _ -> requestPermissions(
                            arrayOf(permission), requestCode) }
                    .setNegativeButton(android.R.string.no) { _, _ -> permissionsListeners.remove(requestCode) }
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show()
        } else {
            requestPermissions(arrayOf(permission), requestCode)
        }
    }

    /**
     * Removes the listener whatever the outcome. It runs only when the first result is granted; an
     * empty result array, as after an interrupted request, drops it silently.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val listener = permissionsListeners.remove(requestCode)
        if (listener != null && grantResults.isNotEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                listener.onComplete()
            }
        }
    }

    /**
     * Reads AppSettings.user, sets the national number and the calling code, and assigns the user
     * back so AppSettings receives the change. It then marks registration and uploads the package
     * list. Example: ("7700900123", "+44").
     */
    internal fun proceedWithSendingCode(mobileNumber: String, countryCodeSelected: String) {
        Log.d("nav1", "proceedWithSendingCode - " + mobileNumber + " - " + countryCodeSelected)
        val user = AppSettings.user
        user.mobileNo = mobileNumber
        user.countryCode = countryCodeSelected
        AppSettings.user = user
        AppSettings.setRegistered(true)
        uploadPackagesList()

    }

    /**
     * Request code for the Account Kit login; it is the same value as RC_SIGN_IN.
     */
    private val FRAMEWORK_REQUEST_CODE = 1

    companion object {

        /**
         * Extra that makes onCreate finish immediately.
         */
        const val FINISH = "FINISH"
        /**
         * Extra that makes a successful package upload open MainActivity before finishing.
         */
        const val REGISTRATION_REQUIRED = "REGISTRATION_REQUIRED"

        /**
         * The clear-task and new-task flags start this screen in a fresh task with earlier
         * activities removed, and they allow launching from a non-activity context.
         */
        fun getLaunchIntent(from: Context): Intent {
            val intent = Intent(from, FacebookVerificationActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)

            return intent
        }
    }

    /**
     * Passed to verifyCode together with new_email.
     */
    internal var email_in_db = ""
    internal var new_email = ""

    /**
     * Does nothing when the stored user is empty, so the screen stays open. Otherwise it posts the
     * installed package names and closes the screen on success with RESULT_OK.
     */
    private fun uploadPackagesList() {
        Log.d("nav1", "uploadPackagesList called")
        try {
            if (AppSettings.user.isEmptyUser) {
                Log.d("nav1", "uploadPackagesList user is empty")


            } else {
                Log.d("nav1", "uploadPackagesList user is not empty")
                val app = activity!!.application as App
                val installAppsList = App.getAppList(app)!!

                // Builds a comma-joined list. ["a.b", "c.d"] gives "a.b,c.d," and then, after
                // removeLastChar, "a.b,c.d".
                var package_string = ""
                for (installedApp in installAppsList) {
                    package_string += installedApp.packageName
                    package_string += ","
                }

                package_string = removeLastChar(package_string)


                Log.d("nav1", "postInstallAlready calling")
                Log.d("nav1", "postInstallAlready device token is " + AppSettings.deviceToken)

                progress = KProgressHUD.create(activity)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel("Please wait")
                        .setCancellable(true)
                        .setAnimationSpeed(2)
                        .setDimAmount(0.5f)
                        .show()

                API.api?.postInstallAlready(activity, package_string, object : SimpleAPICallback() {


                    override fun successOnMain(response: JsonElement) {
                        progress!!.dismiss()
                        Log.d("nav1", "postInstallAlready called")

                        setResult(Activity.RESULT_OK)

                        // With REGISTRATION_REQUIRED set, MainActivity is started before
                        // finishing; without it, the caller simply gets RESULT_OK.
                        if (intent.getBooleanExtra(REGISTRATION_REQUIRED, false)) {
                            startActivity(Intent(activity, MainActivity::class.java))
                            finish()
                        } else {
                            finish()
                        }

                    }

                    // Shows the server's "msg" and re-enables sendNumberButton so the user can
                    // retry.
                    override fun errorOnMain(response: JsonElement) {
                        progress!!.dismiss()
                        var msg = response.asJsonObject.get("msg").asString
                        showToast(msg)

                        val authWithMobileLoginBtn = findViewById<MaterialButton>(R.id.sendNumberButton)
                        authWithMobileLoginBtn.isEnabled = true
                    }

                    override fun completeOnMain(response: JsonElement?) {
                        progress!!.dismiss()
                    }
                })
            }
        } catch (e: Exception) {
            // Any exception while building or sending is caught here. An empty app list, for
            // instance, makes removeLastChar throw, and only the progress indicators are hidden.
            System.out.print(e.message)
            hideProgressBar()

            if (mProgressHUD != null && mProgressHUD!!.isShowing) {
                mProgressHUD!!.dismiss()
            }
        }

    }


    /**
     * The "+" and calling code that [number] starts with, from R.array.country_codes; else its
     * first three characters.
     */
    private fun callingCode(number: String): String =
        resources.getStringArray(R.array.country_codes).map { "+" + it.split(",")[1] }.firstOrNull { number.startsWith(it) } ?: number.take(3)

    /**
     * Drops the final character: "a,b," becomes "a,b". An empty string makes substring(0, -1)
     * throw StringIndexOutOfBoundsException.
     */
    private fun removeLastChar(str: String): String {
        return str.substring(0, str.length - 1)
    }

}
