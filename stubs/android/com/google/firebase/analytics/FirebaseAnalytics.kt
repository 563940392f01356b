// Stand-in for Firebase Analytics (com.google.firebase.analytics): the Firebase SDK is not served by
// the package registries this build can reach. Events are kept in memory, nothing is uploaded.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import java.util.Collections

class FirebaseAnalytics private constructor() {

    /** One logged event; [params] is a copy taken when it was logged. */
    data class LoggedEvent(val name: String, val params: Bundle?)

    private val logged: MutableList<LoggedEvent> = Collections.synchronizedList(ArrayList())

    /** The events logged so far, oldest first. */
    val events: List<LoggedEvent>
        get() = synchronized(logged) { ArrayList(logged) }

    fun logEvent(name: String, params: Bundle?) {
        logged.add(LoggedEvent(name, params?.let { Bundle(it) }))
    }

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
