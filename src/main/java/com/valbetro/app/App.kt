/*
 * Builds the app's shared services at startup and keeps a snapshot of installed apps in private
 * preferences. onCreate sets up settings and the API layer, then opens the SharedPreferences file
 * named after the app label. Unless the "AppListFlag" boolean is already true, it walks every
 * installed package, turns each non-system one into an InstallAppsData record, and saves the list
 * as JSON under "AppList". The companion helpers read and write those two keys through the
 * preferences and editor fields with !!, so onCreate must have run first. getApi builds one
 * Retrofit-backed APIClass per App instance and reuses it.
 */
package com.valbetro.app

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.FeatureInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.StrictMode
import android.util.Log
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.valbetro.app.api.API
import com.valbetro.app.api.APIClass
import com.valbetro.app.api.APIInterface
import com.valbetro.app.models.InstallAppsData
import com.valbetro.app.utils.Utils
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

open class App : Application() {

    /**
     * Assigned in onCreate and null until then; every companion preference helper dereferences
     * these with !!.
     */
    internal var preferences: SharedPreferences? = null
    internal var prefEditor: SharedPreferences.Editor? = null
    internal var packageManager : PackageManager? = null
    internal var gson: Gson = Gson()
    internal var pkgNames : ArrayList<String> = ArrayList()

    private var api: APIClass? = null

    companion object {

        // The "valbetro.base_url" system property, when set, points the app at another server.
        private val BASE_URL get() = System.getProperty("valbetro.base_url", "https://api.example/mobile_api/index.php/api/mobile/")

        /**
         * Built on the first call and cached in app.api, so later calls share the same client and
         * converter; connect, read and write timeouts are one minute each.
         */
        fun getApi(app: App): APIClass {
            if (app.api == null) {
                val okHttpClient = OkHttpClient.Builder()
                    .connectTimeout(1, TimeUnit.MINUTES)
                    .readTimeout(1, TimeUnit.MINUTES)
                    .writeTimeout(1, TimeUnit.MINUTES)

                // Full request and response bodies are logged only when isInDebugMode returns
                // true.
                if (isInDebugMode()) {
                    val interceptor = HttpLoggingInterceptor()
                    interceptor.level = HttpLoggingInterceptor.Level.BODY
                    okHttpClient.addInterceptor(interceptor)
                }

                val apiInterface = Retrofit.Builder()
                    .addConverterFactory(GsonConverterFactory.create(getGson(app)))
                    .baseUrl(BASE_URL)
                    .client(okHttpClient.build())
                    .build()
                    .create(APIInterface::class.java)
                 app.api = APIClass(apiInterface)
            }

            return app.api!!
        }

        fun isInDebugMode(): Boolean {
            return false
        }

        fun getGson(app: App): Gson {
            if (app.gson == null) {
                val gsonBuilder = GsonBuilder()
                gsonBuilder.excludeFieldsWithoutExposeAnnotation()
                gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                gsonBuilder.serializeNulls()
                app.gson = gsonBuilder.create()
            }
            return app.gson
        }

        /**
         * Hands back the same list object held in app.pkgNames, not a copy, so changes to the
         * result change the field.
         */
        fun getPkgNameArrList(app: App) : ArrayList<String>{
            var pkgNames = ArrayList<String>()
            try {
                pkgNames = app.pkgNames
            }catch(e : Exception){
                pkgNames = ArrayList()
            }
           return pkgNames
        }

        /**
         * Returns false when the key was never written, and that is what lets onCreate scan
         * packages on a first launch.
         */
        fun getAppListFlag(app: App) : Boolean {
            return  app.preferences!!.getBoolean("AppListFlag", false)
        }

        /**
         * commit() writes synchronously; a null argument throws at the !!.
         */
        fun setAppListFlag(appListFlag: Boolean?, app: App) {
            app.prefEditor!!.putBoolean("AppListFlag", appListFlag!!)
            app.prefEditor!!.commit()
        }

        /**
         * Returns an empty list when the stored value is the default or what clearAppList writes;
         * any parse failure is swallowed and also gives an empty list.
         */
        fun getAppList(app: App) : ArrayList<InstallAppsData> {
            val gson = Gson()
            var appList = ArrayList<InstallAppsData>()
            try {
                val savedappList = app.preferences!!.getString("AppList", "")
                if (savedappList == "")
                    appList = ArrayList<InstallAppsData>()
                else
                    appList = gson.fromJson<ArrayList<InstallAppsData>>(
                        savedappList, object : TypeToken<ArrayList<InstallAppsData>>() {

                        }.type
                    )
            } catch (e: Exception) {
            }

            return appList
        }

        /**
         * Serializes with app.gson; a failure while writing to the editor is only logged.
         */
        fun setAppList(appList: ArrayList<InstallAppsData>?, app: App) {
            val json = app.gson.toJson(appList)
            try {
                app.prefEditor!!.putString("AppList", json)
                app.prefEditor!!.commit()
            }catch(e : Exception){
                Log.d("App", "" + e.message)
            }
        }

        fun clearAppList(app: App){
            app.prefEditor!!.putString("AppList", "")
            app.prefEditor!!.commit()
        }

        /**
         * Resets both keys in one commit, so the next onCreate scans installed packages again.
         */
        fun clearAllData(app: App){
            app.prefEditor!!.putBoolean("AppListFlag", false)
            app.prefEditor!!.putString("AppList", "")
            app.prefEditor!!.commit()
        }
    }

    override fun onCreate() {
        super.onCreate()
        FacebookSdk.setIsDebugEnabled(true)
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
        AppSettings.init(this)
        API.init(this)
        AppSettings.deviceToken = Utils.generateDeviceToken(this)
        // The stored keys live in a private file named by the app_name string resource.
        preferences = getSharedPreferences(resources.getString(R.string.app_name), Context.MODE_PRIVATE)
        prefEditor = preferences?.edit()
        prefEditor?.commit()

        try{
            packageManager = getPackageManager()
            var pkgList : MutableList<PackageInfo>? = null
            if(packageManager != null) {
                pkgList =
                    packageManager!!.getInstalledPackages(PackageManager.GET_PERMISSIONS)
            }

            var pkgInfoArray : ArrayList<PackageInfo> = ArrayList()
            var appList = ArrayList<InstallAppsData>()
            // The scan runs only while AppListFlag is false, which is true on a first launch or
            // after clearAllData.
            if(!App.getAppListFlag(this)){
                // pkgList stays null only when packageManager was null; the !! then throws, and
                // the catch below logs it and skips saving.
                for (pkgInfo in pkgList!!) {
                    if (!isSystemPackage(pkgInfo)) {
                        pkgInfoArray.add(pkgInfo)

                        val app = InstallAppsData()
                        // Each missing value falls back to "-", and the "" + prefix turns the
                        // label CharSequence into a String.
                        app.appLabel = "" + (if (pkgInfo.applicationInfo != null) getPackageManager().getApplicationLabel(
                            pkgInfo.applicationInfo) else "-")
                        app.packageName = "" + if (pkgInfo.packageName != null)  pkgInfo.packageName else "-"
                        app.version = "" + if (pkgInfo.versionName != null) pkgInfo.versionName else "-"
                        app.andVersion = pkgInfo.applicationInfo.targetSdkVersion.toString()
                        app.path = "" + if (pkgInfo.applicationInfo.sourceDir != null) pkgInfo.applicationInfo.sourceDir else "-"

                        // Both timestamps are epoch milliseconds rendered by setDateFormat.
                        app.installed = "" + setDateFormat(pkgInfo.firstInstallTime)
                        app.lastModify = "" + setDateFormat(pkgInfo.lastUpdateTime)

                        // Only the package name is stored when features or permissions are present
                        app.features = "" + if (pkgInfo.reqFeatures != null) pkgInfo.packageName else "-"
                        app.permissions = "" + if (pkgInfo.requestedPermissions != null) pkgInfo.packageName else "-"

                        appList.add(app)
                    }
                }

                // The old list is cleared and the new one saved before the flag is set, so an
                // exception earlier leaves the flag false and the scan runs again on the next
                // launch.
                clearAppList(this)
                setAppList(appList, this)
                setAppListFlag(true, this)
            }
        }catch (e: Exception) {
            Log.d("App", "" + e.message)
        }

    }


    /**
     * Formats epoch milliseconds in the device's default time zone with a 24-hour hour field.
     */
    @SuppressLint("SimpleDateFormat")
    private fun setDateFormat(time: Long): String {
        val date = Date(time)
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm")
        val dateFormatted = sdf.format(date)
        return dateFormatted
    }

    /**
     * Makes every detected thread and VM policy violation write a log entry and then end the
     * process.
     */
    private fun enableStrictMode() {
        StrictMode.setThreadPolicy(
            StrictMode.ThreadPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .penaltyDeath()
                .build()
        )
        StrictMode.setVmPolicy(
            StrictMode.VmPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .penaltyDeath()
                .build()
        )
    }

    /**
     * True when the FLAG_SYSTEM bit is set in applicationInfo.flags; onCreate leaves such packages
     * out of the saved list.
     */
    private fun isSystemPackage(pkgInfo: PackageInfo): Boolean {
        return pkgInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0;
    }

    /**
     * Appends ",\n" after every entry, so permissions a and b give "a,\nb,\n" and an empty array
     * gives "".
     */
    private fun getPermissions(requestedPermissions: Array<String>) : String{
        var rPermissions =  ""
        for (permission in requestedPermissions){
            rPermissions =  rPermissions + permission + ",\n"
        }
        return rPermissions
    }
    /**
     * Joins the same way as getPermissions, using each FeatureInfo's toString().
     */
    private fun getFeatures(reqFeatures: Array<FeatureInfo>) : String{
        var rFeatues = ""
        for(features in reqFeatures){
            rFeatues = rFeatues + features + ",\n"
        }
        return rFeatues
    }
}
