// Stand-in for Firebase Instance ID (com.google.firebase.iid): the Firebase SDK is not served by
// the package registries this build can reach (and Instance ID itself is discontinued).
package com.google.firebase.iid

import java.security.SecureRandom

class FirebaseInstanceId private constructor() {

    /** This install's token: random, made on first use and kept. */
    val token: String? by lazy {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        bytes.joinToString("") { String.format("%02x", it) }
    }

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = instance
    }
}
