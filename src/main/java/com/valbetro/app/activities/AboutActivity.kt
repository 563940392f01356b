/*
 * Shows the about screen: the app name, this package's installed version name formatted into
 * R.string.version_format, and the about text, under a toolbar whose up arrow closes the activity.
 */
package com.valbetro.app.activities

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.valbetro.app.R

class AboutActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        title = getString(R.string.about)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val version = packageManager.getPackageInfo(packageName, 0).versionName
        findViewById<TextView>(R.id.txtAppName).text = getString(R.string.app_name)
        findViewById<TextView>(R.id.txtVersion).text = getString(R.string.version_format, version)
        findViewById<TextView>(R.id.txtAbout).text = getString(R.string.about_text)
    }

    /**
     * Finishing, rather than navigating to a declared parent, returns to whichever screen started
     * this one.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
