/*
 * Shows a referral screen where the user's referral code is displayed on a button, can be copied
 * to the clipboard, and can be shared as a text message through a system chooser. Everything is
 * wired in onCreate: toolbar navigation, an underlined terms link that opens Webview with a "url"
 * extra, the copy button and the share button. The share message reads the code back from the copy
 * button's text, so whatever the button shows is what gets both copied and shared. Copy
 * confirmation is shown through the createToast extension with a custom layout.
 */
package com.valbetro.app.activities

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.Gravity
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

import kotlinx.android.synthetic.main.activity_refer.*

class ReferActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_refer)

        val shareBtn = findViewById<MaterialButton>(R.id.btnShare)
        val btnCopy = findViewById<MaterialButton>(R.id.btnCopy)

        title = getString(R.string.invite_and_earn)
        // The toolbar must become the action bar before supportActionBar is read; the !!
        // assertions throw if it is still null.
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        toolbar?.setNavigationIcon(R.drawable.ic_keyboard_backspace);
        toolbar.setNavigationOnClickListener{
            finish()
            onBackPressed()

        }

        val text = findViewById<TextView>(R.id.btntnc)
        // Assignment sets the flags to only the underline flag instead of adding it to the flags
        // already present.
        text.paintFlags = Paint.UNDERLINE_TEXT_FLAG
        btntnc.setOnClickListener {
            try {
                val i = Intent(this, Webview::class.java)
                i.putExtra("url", "https://rewards-app.example/terms-conditions/")
                startActivity(i)
            } catch (e: Exception) {
            }
        }

        val user = AppSettings.user
        // For an empty user the button keeps the text from the layout, and that text is what copy
        // and share then use.
        if (!user.isEmptyUser) {
            btnCopy.setText(user.referral_code)
        }

        btnCopy.setOnClickListener {
            // Read at tap time so the clipboard always holds exactly what the button currently
            // shows.
            val copyText = btnCopy.getText().toString()
            val clipboard =
                getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // "Text" is only the clip's label; the copied content is copyText.
            val clip = ClipData.newPlainText("Text", copyText)
            clipboard.setPrimaryClip(clip)
            val toastMessage = "Referal Code $copyText Copied to Clipboard"
            val tx = Toast(this)
            // A new Toast is built on every tap and is configured and shown by the extension
            // below.
            tx.createToast(this,toastMessage, Gravity.BOTTOM, Toast.LENGTH_LONG)
        }

        val logger = AppEventsLogger.newLogger(this)
        shareBtn.setOnClickListener {
            val parameters = Bundle()
            // Each tap logs a Facebook "Refer" event with success 1 and a Firebase "refer" event
            // with value 1, both before the chooser opens.
            parameters.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS, 1)
            logger.logEvent("Refer", parameters)

            val mFirebaseAnalytics = FirebaseAnalytics.getInstance(baseContext)
            val bundle = Bundle()
            bundle.putInt(FirebaseAnalytics.Param.VALUE, 1)
            mFirebaseAnalytics.logEvent("refer", bundle)

            // The store link is completed by appending packageName, so it points to the listing of
            // whichever package is running.
            val message =
                "I’m inviting you to join Perkly App! Try out different apps that fit your profile and get rewarded from it.\n" +
                        "Here’s my code ${btnCopy.text} - just enter it when you register first time.\n" +
                        "https://play.google.com/store/apps/details?id=" + packageName
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.putExtra(Intent.EXTRA_TEXT, message)
            shareIntent.type = "text/plain"
            // Wrapping in createChooser shows the app picker on every tap instead of reusing a
            // default sharing app.
            startActivity(Intent.createChooser(shareIntent, "Share via"))
        }

    }
    // Inflates custom_toast using the activity's custom_toast_container as parent, puts msg in its
    // text view, applies gravity with zero offsets and the duration, and shows it; context must be
    // an Activity or the cast throws.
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
