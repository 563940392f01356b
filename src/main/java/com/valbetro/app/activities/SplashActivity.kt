package com.valbetro.app.activities

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.valbetro.app.R
import com.valbetro.app.utils.extensions.runDelayed

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_new)
        // Lets the window draw past the system bars for a full-screen splash.
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)

        // Shows the splash for 2000 ms, then finishes so Back from the welcome screen does not
        // return here.
        runDelayed(2000L) {
            startActivity(Intent(this, WelcomeActivity::class.java))
            finish()
        }
    }
}
