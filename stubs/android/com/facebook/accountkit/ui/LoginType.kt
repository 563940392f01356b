// Stand-in for Facebook Account Kit's UI login type (com.facebook.accountkit.ui): Account Kit is
// discontinued and its last SDK is built on the old support library, which clashes with AndroidX.
package com.facebook.accountkit.ui

enum class LoginType { EMAIL, PHONE }
