package com.valbetro.app.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.valbetro.app.AppConstants
import com.valbetro.app.AppSettings
import com.valbetro.app.R
import com.valbetro.app.WalkAdapter

/**
 * The walkthrough shown after the splash, after signing out and when a push notification is
 * tapped; its button opens MainActivity.
 */
class WelcomeActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        // The profile's option lists, each starting with its placeholder entry. Signing out clears
        // them before this screen opens, so they are filled on every visit.
        AppSettings.setOccupationList(resources.getStringArray(R.array.occupations).toList())
        AppSettings.setGendersList(resources.getStringArray(R.array.genders).toList())
        AppSettings.setRacesList(resources.getStringArray(R.array.races).toList())
        AppSettings.setIndustriesList(resources.getStringArray(R.array.industries).toList())
        AppSettings.setIncomesList(resources.getStringArray(R.array.incomes).toList())

        findViewById<ViewPager>(R.id.viewPager).adapter = WalkAdapter()
        findViewById<View>(R.id.btnGetStarted).setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }

        // Extras of a tapped push message. The app's detail opens once MainActivity's lists load.
        val packageName = intent.getStringExtra("packagename")
        if (!packageName.isNullOrEmpty()) {
            AppConstants.selectedAppPackage = packageName
            AppConstants.notificationClick = true
        }
        val url = intent.getStringExtra("url")
        if (!url.isNullOrEmpty()) {
            startActivity(Intent(this, Webview::class.java).putExtra("url", url))
        }
        if (!intent.getStringExtra("updateapp").isNullOrEmpty()) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())))
        }
    }
}
