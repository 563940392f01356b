/*
 * Shows an Account Kit error passed in the launching intent. A button logs out of Account Kit and
 * opens MainActivity.
 */
package com.valbetro.app.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.facebook.accountkit.AccountKit
import com.facebook.accountkit.AccountKitError
import com.valbetro.app.R

class FacebookErrorActivity : AppCompatActivity() {
    /**
     * Key that onCreate uses to read the AccountKitError extra from the launching intent.
     */
    internal val HELLO_TOKEN_ACTIVITY_ERROR_EXTRA = "HELLO_TOKEN_ACTIVITY_ERROR_EXTRA"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_facebook_error)
        findViewById<Button>(R.id.log_out_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                AccountKit.logOut()
                // This activity is not finished here, so it stays on the back stack below
                // MainActivity.
                startActivity(Intent(this@FacebookErrorActivity, MainActivity::class.java))
            }
        })

        // show the error received from Account Kit
        val error = intent.getParcelableExtra<AccountKitError>(HELLO_TOKEN_ACTIVITY_ERROR_EXTRA)
        val errorView = findViewById<TextView>(R.id.error)
        // When the extra is missing, the na string is shown instead of the error text.
        if (errorView != null) {
            if (error != null) {
                errorView.text = error.toString()
            } else {
                errorView.setText(R.string.na)
            }
        }
    }
}
