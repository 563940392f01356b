// Stand-in for the device's part, used by Robolectric (the app's host here) in tests and in the
// device console: what a device does before the app starts and Robolectric doesn't. The app itself is App.
package com.valbetro.app

import android.content.ContentProvider
import android.content.pm.PackageManager
import android.provider.Settings

class TestApp : App() {
    override fun onCreate() {
        // A real device has an ANDROID_ID, Robolectric's has none.
        Settings.Secure.putString(contentResolver, Settings.Secure.ANDROID_ID, "device-" + Integer.toHexString(System.identityHashCode(this)))
        // A device's VM is Dalvik, so Retrofit answers on the main thread there; Robolectric's VM
        // is not, so let Retrofit pick its Android platform here too (before App builds its client).
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        try { Class.forName("retrofit2.Platform", true, javaClass.classLoader) } finally { System.setProperty("java.vm.name", vm) }
        // A device starts the manifest's content providers (Facebook's init provider) before the app; Robolectric doesn't.
        getPackageManager().getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            (Class.forName(it.name).newInstance() as ContentProvider).attachInfo(this, it)
        }
        super.onCreate()
    }
}
