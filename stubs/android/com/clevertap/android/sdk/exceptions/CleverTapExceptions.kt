// Stand-in for two exception classes of the CleverTap SDK (com.clevertap.android.sdk.exceptions):
// the CleverTap SDK 4.6.4 on the class path no longer has them, and the app still catches them.
package com.clevertap.android.sdk.exceptions

class CleverTapMetaDataNotFoundException(message: String? = null) : Exception(message)

class CleverTapPermissionsNotSatisfied(message: String? = null) : Exception(message)
