// Stand-in for Facebook Account Kit's login configuration (com.facebook.accountkit.ui): Account Kit
// is discontinued and its last SDK is built on the old support library, which clashes with AndroidX.
package com.facebook.accountkit.ui

import android.os.Parcel
import android.os.Parcelable

class AccountKitConfiguration private constructor(
    val loginType: LoginType,
    val responseType: AccountKitActivity.ResponseType,
    val enableInitialSmsButton: Boolean,
    val isReadPhoneStateEnabled: Boolean
) : Parcelable {

    class AccountKitConfigurationBuilder(
        private val loginType: LoginType,
        private val responseType: AccountKitActivity.ResponseType
    ) {
        private var enableInitialSmsButton = true

        fun setEnableInitialSmsButton(enabled: Boolean): AccountKitConfigurationBuilder {
            enableInitialSmsButton = enabled
            return this
        }

        fun build(): AccountKitConfiguration =
            AccountKitConfiguration(loginType, responseType, enableInitialSmsButton, true)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(loginType.name)
        dest.writeString(responseType.name)
        dest.writeInt(if (enableInitialSmsButton) 1 else 0)
        dest.writeInt(if (isReadPhoneStateEnabled) 1 else 0)
    }
}
