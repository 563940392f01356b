/*
 * Shows the id, phone number and email of the current Account Kit account, fetched again on every
 * resume. The button logs out of Account Kit and closes the screen.
 */
package com.valbetro.app.activities

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.facebook.accountkit.Account
import com.facebook.accountkit.AccountKit
import com.facebook.accountkit.AccountKitCallback
import com.facebook.accountkit.AccountKitError
import com.valbetro.app.R

class FacebookTokenActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_facebook_token)
        findViewById<Button>(R.id.log_out_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                AccountKit.logOut()

                finish()
            }
        })
    }

    override fun onResume() {
        super.onResume()

        // The lookup is asynchronous, and the views are filled only in onSuccess.
        AccountKit.getCurrentAccount(object : AccountKitCallback<Account> {
            override fun onSuccess(account: Account) {
                findViewById<TextView>(R.id.user_id).text = account.id
                // A missing phone number sets the text to null, which leaves the view empty.
                findViewById<TextView>(R.id.user_phone).text = account.phoneNumber?.toString()
                findViewById<TextView>(R.id.user_email).text = account.email
            }

            // Errors are ignored, so the views keep whatever text they showed before.
            override fun onError(error: AccountKitError) {
            }
        })
    }
}
