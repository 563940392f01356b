// Stand-in for Firebase Authentication's Google provider (com.google.firebase.auth): the Firebase
// SDK is not served by the package registries this build can reach.
package com.google.firebase.auth

class GoogleAuthCredential internal constructor(val idToken: String?) : AuthCredential()

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential =
        GoogleAuthCredential(idToken)
}
