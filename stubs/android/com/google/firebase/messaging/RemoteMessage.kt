// Stand-in for Firebase Cloud Messaging's message (com.google.firebase.messaging): the Firebase SDK
// is not served by the package registries this build can reach.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>) {
    override fun toString(): String = "RemoteMessage(data=$data)"
}
