/*
 * Shows a referral screen with only a share button; the shared text takes the referral code
 * directly from AppSettings.user instead of from a view. onCreate sets up the toolbar with a back
 * icon that closes the screen, and an underlined terms link that opens Webview with a "url" extra.
 * A share tap logs one event to Facebook and one to Firebase, then sends a plain-text message
 * through a system chooser.
 */
package com.valbetro.app.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import com.valbetro.app.AppSettings
import com.valbetro.app.R
import com.google.android.material.button.MaterialButton
import com.google.firebase.analytics.FirebaseAnalytics

import kotlinx.android.synthetic.main.activity_refer_two.*

class ReferActivityTwo : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_refer_two)

        val shareBtn = findViewById<MaterialButton>(R.id.btnShare)

        title = getString(R.string.invite_and_earn)
        // setSupportActionBar has to run first so supportActionBar refers to this toolbar; the !!
        // calls throw if it is null.
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        toolbar?.setNavigationIcon(R.drawable.ic_keyboard_backspace);
        toolbar.setNavigationOnClickListener{
            finish()
            onBackPressed()

        }

        val text = findViewById<TextView>(R.id.btntnc)
        // This replaces the view's existing paint flags with the underline flag alone.
        text.paintFlags = Paint.UNDERLINE_TEXT_FLAG
        btntnc.setOnClickListener {
            try {
                val i = Intent(this, Webview::class.java)
                i.putExtra("url", "https://rewards-app.example/terms-conditions/")
                startActivity(i)
            } catch (e: Exception) {
            }
        }

        // The share lambda captures this reference and reads referral_code only when the button is
        // tapped.
        val user = AppSettings.user

        val logger = AppEventsLogger.newLogger(this)
        shareBtn.setOnClickListener {
            val parameters = Bundle()
            parameters.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS, 1)
            // Logged on every tap, before the chooser appears, so a tap counts even if the user
            // cancels sharing.
            logger.logEvent("Refer", parameters)

            val mFirebaseAnalytics = FirebaseAnalytics.getInstance(baseContext)
            val bundle = Bundle()
            bundle.putInt(FirebaseAnalytics.Param.VALUE, 1)
            mFirebaseAnalytics.logEvent("refer", bundle)

            val message =
                "I’m inviting you to join Perkly App! Try out different apps that fit your profile and get rewarded from it.\n" +
                        "Here’s my code ${user.referral_code} - just enter it when you register first time.\n" +
                        "https://play.google.com/store/apps/details?id=" + packageName
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.putExtra(Intent.EXTRA_TEXT, message)
            shareIntent.type = "text/plain"
            // createChooser makes the picker appear every time rather than going straight to a
            // default app.
            startActivity(Intent.createChooser(shareIntent, "Share via"))
        }

    }
    // Builds the toast from custom_toast with msg as its text, zero-offset gravity and the given
    // duration, then shows it; the cast requires context to be an Activity.
    fun Toast.createToast(context: Context, msg: String, gravity: Int, duration: Int) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val toastLayout =
            inflater.inflate(R.layout.custom_toast, (context as Activity).findViewById<ViewGroup>(R.id.custom_toast_container))
        val toastText = toastLayout.findViewById<TextView>(R.id.text)
        toastText.text = msg
        setGravity(gravity, 0, 0)
        setDuration(duration)
        view = toastLayout
        show()
    }
}
