// Stand-in for Facebook Account Kit's error (com.facebook.accountkit): Account Kit is discontinued
// and its last SDK is built on the old support library, which clashes with AndroidX.
package com.facebook.accountkit

import android.os.Parcel
import android.os.Parcelable

class AccountKitError(val type: Type, val message: String?) : Parcelable {

    enum class Type { LOGIN_INVALIDATED }

    override fun toString(): String = if (message.isNullOrEmpty()) type.name else "${type.name}: $message"

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(type.name)
        dest.writeString(message)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AccountKitError> = object : Parcelable.Creator<AccountKitError> {
            override fun createFromParcel(source: Parcel): AccountKitError =
                AccountKitError(Type.valueOf(source.readString()!!), source.readString())

            override fun newArray(size: Int): Array<AccountKitError?> = arrayOfNulls(size)
        }
    }
}
