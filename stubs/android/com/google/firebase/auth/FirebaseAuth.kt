// Stand-in for Firebase Authentication (com.google.firebase.auth): the Firebase SDK is not served
// by the package registries this build can reach. Sign-in is checked locally, no server involved.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseException

class FirebaseAuthInvalidCredentialsException(message: String) : FirebaseException(message)

abstract class AuthCredential

/** What a successful sign-in gives back: the credential it was made with. */
interface AuthResult {
    val credential: AuthCredential
}

class FirebaseAuth private constructor() {

    /**
     * A phone credential succeeds only if its code is the one sent for its verification id; a
     * Google credential succeeds if it carries an id token.
     */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val source = TaskCompletionSource<AuthResult>()
        val error: String? = when (credential) {
            is PhoneAuthCredential -> {
                val sentCode = PhoneAuthProvider.codeSentFor(credential.verificationId)
                when {
                    sentCode == null -> "Unknown verification id: ${credential.verificationId}"
                    sentCode != credential.smsCode -> "The SMS verification code is invalid."
                    else -> null
                }
            }
            is GoogleAuthCredential ->
                if (credential.idToken == null) "The Google credential has no id token." else null
            else -> "Unsupported credential."
        }
        if (error == null) {
            source.setResult(object : AuthResult {
                override val credential: AuthCredential = credential
            })
        } else {
            source.setException(FirebaseAuthInvalidCredentialsException(error))
        }
        return source.task
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
