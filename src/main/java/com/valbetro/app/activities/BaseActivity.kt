/*
 * Shared base for the app's activities. It locks them to portrait and keeps one pending
 * activity-result callback, one toast and one progress dialog. It also converts between dp and
 * pixels with the display density.
 */
package com.valbetro.app.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.valbetro.app.dialogs.ProgressHUD

@SuppressLint("Registered")
open class BaseActivity : AppCompatActivity() {
    private var mProgressHUD: ProgressHUD? = null
    private var toast: Toast? = null
    private var callback: ((Int, Int, Intent?) -> Unit)? = null
    private var progressBar: ProgressBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * Only one callback is kept: a later call replaces an earlier one, and the callback is stored
     * only if starting the activity did not throw.
     */
    fun startActivityForResult(intent: Intent, requestCode: Int, callback: ((Int, Int, Intent?) -> Unit)?) {
        try {
            super.startActivityForResult(intent, requestCode)
            this.callback = callback
        } catch (ignored: Exception) {
        }

    }


    /**
     * Invokes the stored callback for any request code and then clears it, so each callback runs
     * at most once.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            super.onActivityResult(requestCode, resultCode, data)
            callback?.invoke(requestCode, resultCode, data)
            callback = null
        } catch (ignored: Exception) {
        }

    }

    protected fun getResColor(colorResId: Int): Int {
        return ContextCompat.getColor(this, colorResId)
    }

    fun log(tag: String = "Valbetro", message: String) {
        Log.d(tag, message)
    }

    /**
     * Cancels the previous toast so that new messages replace old ones instead of queueing behind
     * them.
     */
    fun showToast(message: String) {
        if (this.toast != null) toast!!.cancel()
        this.toast = Toast.makeText(activity, message, Toast.LENGTH_LONG)
        this.toast!!.show()
    }

    fun showProgressBar() {
        // Does nothing while a dialog is held, so repeated calls show a single dialog.
        if (mProgressHUD == null)
            mProgressHUD = ProgressHUD.show(activity, "Loading", true, false, null)
    }

    fun hideProgressBar() {

        if (mProgressHUD != null) {
            if (mProgressHUD!!.isShowing) {
                mProgressHUD!!.dismiss()
            }
            // Cleared even when the dialog was not showing, so the next showProgressBar creates a
            // fresh one.
            mProgressHUD = null
        }
    }

    /**
     * Truncates toward zero: at density 2.0, toDp(33) gives 16 and toPixel(16) gives 32.
     */
    fun toDp(pixel: Int): Int {
        return (pixel / resources.displayMetrics.density).toInt()
    }

    fun toPixel(dp: Int): Int {
        return (dp * resources.displayMetrics.density).toInt()
    }

    /**
     * Returns this, so code inside anonymous objects can reach the activity without a qualified
     * this.
     */
    protected val activity: BaseActivity
        get() = this

    companion object {
        private val TAG = "Valbetro"
    }
}
