// Stand-in for Facebook Account Kit (com.facebook.accountkit): Account Kit is discontinued and its
// last SDK is built on the old support library, which clashes with AndroidX. Login state is in memory.
package com.facebook.accountkit

class AccessToken

class PhoneNumber(val countryCode: String, val number: String) {
    override fun toString(): String = "+${countryCode.removePrefix("+")} $number"
}

class Account(val id: String, val phoneNumber: PhoneNumber?, val email: String?)

interface AccountKitCallback<RESULT> {
    fun onSuccess(result: RESULT)
    fun onError(error: AccountKitError)
}

object AccountKit {
    private var account: Account? = null
    private var accessToken: AccessToken? = null

    /** Makes [account] the logged-in account (what a finished Account Kit login would do). */
    @JvmStatic
    @Synchronized
    fun logIn(account: Account): AccessToken {
        val token = AccessToken()
        this.account = account
        this.accessToken = token
        return token
    }

    @JvmStatic
    @Synchronized
    fun logOut() {
        account = null
        accessToken = null
    }

    /** The token of the logged-in account, or null when nobody is logged in. */
    @JvmStatic
    @Synchronized
    fun getCurrentAccessToken(): AccessToken? = accessToken

    /** Reports the logged-in account to [callback] (right away), or an error when nobody is. */
    @JvmStatic
    fun getCurrentAccount(callback: AccountKitCallback<Account>) {
        val current = synchronized(this) { account }
        if (current != null) {
            callback.onSuccess(current)
        } else {
            callback.onError(AccountKitError(AccountKitError.Type.LOGIN_INVALIDATED, "No account is logged in"))
        }
    }
}
