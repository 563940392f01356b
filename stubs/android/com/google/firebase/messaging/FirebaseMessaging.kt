// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): the Firebase SDK is not
// served by the package registries this build can reach. Topic subscriptions are kept in memory.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.Collections

class FirebaseMessaging private constructor() {

    private val subscribed: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

    /** The topics subscribed to so far. */
    val topics: Set<String>
        get() = synchronized(subscribed) { LinkedHashSet(subscribed) }

    fun subscribeToTopic(topic: String): Task<Void> {
        subscribed.add(topic)
        val source = TaskCompletionSource<Void>()
        source.setResult(null)
        return source.task
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
