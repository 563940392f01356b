// Stand-in for Firebase Analytics (com.google.firebase.analytics): the Firebase SDK is not served by
// the package registries this build can reach. Events go nowhere: nothing is kept or uploaded.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {

    fun logEvent(name: String, params: Bundle?) {}

    object Param {
        const val ITEM_ID = "item_id"
        const val ITEM_NAME = "item_name"
        const val VALUE = "value"
    }

    object Event {
        const val ADD_PAYMENT_INFO = "add_payment_info"
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context?): FirebaseAnalytics = instance
    }
}
