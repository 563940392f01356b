// Stand-in for Firebase Authentication's phone provider (com.google.firebase.auth): the Firebase
// SDK is not served by the package registries this build can reach. The "SMS" goes to System.out.
package com.google.firebase.auth

import com.google.firebase.FirebaseException
import java.security.SecureRandom
import java.util.Collections
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

class PhoneAuthCredential internal constructor(val verificationId: String, val smsCode: String?) : AuthCredential() {
    override fun toString(): String = "PhoneAuthCredential(verificationId=$verificationId)"
}

class PhoneAuthProvider private constructor() {

    class ForceResendingToken internal constructor()

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(e: FirebaseException)
        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
        open fun onCodeAutoRetrievalTimeOut(verificationId: String) {}
    }

    /** One code "sent by SMS". */
    data class SentSms(val phoneNumber: String, val verificationId: String, val code: String)

    /**
     * Sends a random 6-digit code to [phoneNumber] (printed to System.out and kept in [sentCodes]),
     * then reports onCodeSent on [executor]. A number that does not start with "+" or has fewer
     * than 8 digits is reported with onVerificationFailed. The timeout is not enforced.
     */
    fun verifyPhoneNumber(
        phoneNumber: String,
        timeout: Long,
        unit: TimeUnit,
        executor: Executor,
        callbacks: OnVerificationStateChangedCallbacks
    ) {
        val digits = phoneNumber.count { it.isDigit() }
        if (!phoneNumber.startsWith("+") || digits < 8) {
            executor.execute {
                callbacks.onVerificationFailed(
                    FirebaseAuthInvalidCredentialsException("The format of the phone number provided is incorrect: $phoneNumber")
                )
            }
            return
        }
        val code = String.format("%06d", random.nextInt(1_000_000))
        val verificationId = UUID.randomUUID().toString()
        sentCodes.add(SentSms(phoneNumber, verificationId, code))
        println("SMS to $phoneNumber: your verification code is $code")
        val token = ForceResendingToken()
        executor.execute { callbacks.onCodeSent(verificationId, token) }
    }

    companion object {
        private val instance = PhoneAuthProvider()
        private val random = SecureRandom()

        /** Every code sent so far, oldest first. */
        @JvmStatic
        val sentCodes: MutableList<SentSms> = Collections.synchronizedList(ArrayList())

        @JvmStatic
        fun getInstance(): PhoneAuthProvider = instance

        @JvmStatic
        fun getCredential(verificationId: String, smsCode: String): PhoneAuthCredential =
            PhoneAuthCredential(verificationId, smsCode)

        /** The code last sent to [phoneNumber], or null. */
        @JvmStatic
        fun lastCodeSentTo(phoneNumber: String): String? =
            synchronized(sentCodes) { sentCodes.lastOrNull { it.phoneNumber == phoneNumber }?.code }

        internal fun codeSentFor(verificationId: String): String? =
            synchronized(sentCodes) { sentCodes.lastOrNull { it.verificationId == verificationId }?.code }
    }
}
