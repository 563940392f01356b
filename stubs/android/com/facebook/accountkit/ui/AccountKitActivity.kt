// Stand-in for Facebook Account Kit's login screen (com.facebook.accountkit.ui): Account Kit is
// discontinued and its last SDK is built on the old support library, which clashes with AndroidX.
package com.facebook.accountkit.ui

import android.app.Activity
import android.os.Bundle

/** There is no Account Kit login UI any more: if started, it closes at once as cancelled. */
open class AccountKitActivity : Activity() {

    enum class ResponseType { CODE, TOKEN }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_CANCELED)
        finish()
    }

    companion object {
        const val ACCOUNT_KIT_ACTIVITY_CONFIGURATION = "AccountKitConfiguration"
    }
}
