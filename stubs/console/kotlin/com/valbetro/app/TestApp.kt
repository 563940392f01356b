// Stand-in for the device's part, used by Robolectric (the app's host here) in tests and in the
// device console: a real device has an ANDROID_ID, Robolectric's has none. The app itself is App.
package com.valbetro.app

import android.provider.Settings

class TestApp : App() {
    override fun onCreate() {
        Settings.Secure.putString(contentResolver, Settings.Secure.ANDROID_ID, "device-" + Integer.toHexString(System.identityHashCode(this)))
        super.onCreate()
    }
}
