/*
 * Adapts the app's calls to the Retrofit APIInterface by adding the values each endpoint needs
 * that callers don't pass. Device token, location, and the stored user's mobile number and country
 * code are read from AppSettings at call time through getters. The language comes from the default
 * Locale. Each request therefore carries the values current when it is made, not those at
 * construction. Every method enqueues its Call asynchronously and wraps the caller's
 * SimpleAPICallback in a RetrofitCallback with the given context. Booleans are sent as 1 or 0
 * through flag.
 */
package com.valbetro.app.api

import android.content.Context
import com.valbetro.app.AppSettings
import com.valbetro.app.models.User
import java.util.Locale

/**
 * Wraps the Retrofit APIInterface: each call fills the fields its caller doesn't pass from
 * AppSettings and the app, and delivers the answer through RetrofitCallback.
 */
class APIClass(private val api: APIInterface) {

    /**
     * These are getters, not stored values: each read goes back to AppSettings or the Locale, so a
     * token, user or language changed after this object was made reaches the next request.
     */
    private val deviceToken get() = AppSettings.deviceToken
    private val language get() = Locale.getDefault().language
    /**
     * A user without a mobile number or country code sends an empty string instead of null.
     */
    private val mobileNo get() = AppSettings.user.mobileNo ?: ""
    private val countryCode get() = AppSettings.user.countryCode ?: ""

    /**
     * Reads the calling context's own package version; a null versionName is sent as "".
     */
    private fun appVersion(context: Context) =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    /**
     * Encodes a boolean for the form fields: flag(true) is 1 and flag(false) is 0.
     */
    private fun flag(value: Boolean) = if (value) 1 else 0

    /**
     * Sends an empty string in the slot between the country code and the app version, and
     * DEVICE_TYPE last.
     */
    fun postMobileNumber(context: Context, mobileNumber: String, countryCode: String, callback: SimpleAPICallback) =
        api.postMobileNumber(AppSettings.registration_id, deviceToken, mobileNumber, countryCode, "", appVersion(context), DEVICE_TYPE)
            .enqueue(RetrofitCallback(context, callback))

    fun postOTP(context: Context, mobileNumber: String, countryCode: String, otp: String, referralCode: String, callback: SimpleAPICallback) =
        api.postOTP(deviceToken, mobileNumber, countryCode, otp, referralCode).enqueue(RetrofitCallback(context, callback))

    /**
     * The location and the user's number come from AppSettings; apps and installedDates are passed
     * through exactly as the caller built them.
     */
    fun postRecheck(context: Context, apps: String, installedDates: String, callback: SimpleAPICallback) =
        api.postRecheck(deviceToken, AppSettings.lat, AppSettings.lon, mobileNo, countryCode, apps, installedDates)
            .enqueue(RetrofitCallback(context, callback))

    /**
     * Unlike postRecheck, the number and country code here come from the caller rather than from
     * AppSettings.user.
     */
    fun getProfile(context: Context, mobileNumber: String, countryCode: String, callback: SimpleAPICallback) =
        api.getProfile(language, deviceToken, mobileNumber, countryCode).enqueue(RetrofitCallback(context, callback))

    /**
     * The second field is always an empty string. Location, registration id, token, app version
     * and DEVICE_TYPE are added here.
     */
    fun registerWithGmail(context: Context, email: String, mobileNumber: String, countryCode: String, referralCode: String, callback: SimpleAPICallback) =
        api.registerWithGmail(language, "", AppSettings.lat, AppSettings.lon, AppSettings.registration_id, deviceToken, email,
            mobileNumber, countryCode, referralCode, appVersion(context), DEVICE_TYPE).enqueue(RetrofitCallback(context, callback))

    fun verifyCode(context: Context, mobileNumber: String, code: String, email: String, newEmail: String, callback: SimpleAPICallback) =
        api.verifyCode(language, deviceToken, mobileNumber, code, AppSettings.lat, AppSettings.lon, email, newEmail)
            .enqueue(RetrofitCallback(context, callback))

    /**
     * Sends only the referral code, with no token or language.
     */
    fun getReferralCode(context: Context, referralCode: String, callback: SimpleAPICallback) =
        api.CheckReferralCode(referralCode).enqueue(RetrofitCallback(context, callback))

    fun postInstallAlready(context: Context, packages: String, callback: SimpleAPICallback) =
        api.post_InstallAlready(deviceToken, mobileNo, countryCode, packages).enqueue(RetrofitCallback(context, callback))

    /**
     * The language parameter shadows the getter, so this.language (the device locale's) is sent
     * first and the caller's language later as a profile field. The eight booleans go through
     * flag, so car = true and pet = false send 1 and 0.
     */
    fun postProfile(
        context: Context, mobileNumber: String, countryCode: String, name: String, email: String, dob: String,
        occupation: String, race: String, gender: String, language: String, country: String, state: String,
        monthlyIncome: String, creditCard: Boolean, house: Boolean, car: Boolean, bike: Boolean, insurance: Boolean,
        business: Boolean, parent: Boolean, pet: Boolean, businessUrl: String, businessIndustry: String,
        petType: String, kids: String, kidsAge: String, callback: SimpleAPICallback
    ) = api.postProfile(
        this.language, deviceToken, AppSettings.lat, AppSettings.lon, mobileNumber, countryCode, name, email, dob,
        occupation, race, gender, language, country, state, monthlyIncome, flag(creditCard), flag(house), flag(car),
        flag(bike), flag(insurance), flag(business), flag(parent), flag(pet), businessUrl, businessIndustry, petType,
        kids, kidsAge
    ).enqueue(RetrofitCallback(context, callback))

    /**
     * Null user fields are sent as empty strings, the same as in the bank and history calls below.
     */
    fun cashOut(context: Context, user: User, callback: SimpleAPICallback) =
        api.cashOut(deviceToken, user.mobileNo ?: "", user.countryCode ?: "").enqueue(RetrofitCallback(context, callback))

    fun postBankDetails(context: Context, user: User, callback: SimpleAPICallback) =
        api.postBankDetails(deviceToken, user.mobileNo ?: "", user.countryCode ?: "", user.bankName ?: "",
            user.accountNo ?: "", user.accountName ?: "", user.icNumber ?: "").enqueue(RetrofitCallback(context, callback))

    /**
     * The history request carries the user's bank name, account number and account name along with
     * the number.
     */
    fun getTransactionsHistory(context: Context, user: User, callback: SimpleAPICallback) =
        api.getTransactionsHistory(deviceToken, user.mobileNo ?: "", user.countryCode ?: "", user.bankName ?: "",
            user.accountNo ?: "", user.accountName ?: "").enqueue(RetrofitCallback(context, callback))

    /**
     * One overload sends only the language. The other adds the token, then the country code before
     * the mobile number, which is the reverse of the mobile-then-country order used by postRecheck
     * and the bank calls.
     */
    fun getProjects(context: Context, callback: SimpleAPICallback) =
        api.getProjects(language).enqueue(RetrofitCallback(context, callback))

    fun getProjects(context: Context, mobileNumber: String, countryCode: String, callback: SimpleAPICallback) =
        api.getProjects(language, deviceToken, countryCode, mobileNumber).enqueue(RetrofitCallback(context, callback))

    /**
     * click_project, try_project and open_project share one field order: token, country code,
     * mobile number, project id.
     */
    fun click_project(context: Context, user: User, projectId: String, callback: SimpleAPICallback) =
        api.click_project(deviceToken, user.countryCode ?: "", user.mobileNo ?: "", projectId).enqueue(RetrofitCallback(context, callback))

    fun try_project(context: Context, user: User, projectId: String, callback: SimpleAPICallback) =
        api.try_project(deviceToken, user.countryCode ?: "", user.mobileNo ?: "", projectId).enqueue(RetrofitCallback(context, callback))

    fun open_project(context: Context, user: User, projectId: String, callback: SimpleAPICallback) =
        api.open_project(deviceToken, user.countryCode ?: "", user.mobileNo ?: "", projectId).enqueue(RetrofitCallback(context, callback))

    /**
     * Unlike the project calls, this one sends the mobile number before the country code, then the
     * code and the project id.
     */
    fun promocodes_copy(context: Context, user: User, promoCode: String, projectId: String, callback: SimpleAPICallback) =
        api.promocodes_copy(deviceToken, user.mobileNo ?: "", user.countryCode ?: "", promoCode, projectId)
            .enqueue(RetrofitCallback(context, callback))

    /**
     * Sends only the given email, user id and name; no token or locale.
     */
    fun resend_email(context: Context, email: String, userId: String, name: String, callback: SimpleAPICallback) =
        api.resend_email(email, userId, name).enqueue(RetrofitCallback(context, callback))

    /**
     * Sends the email together with the device token current at call time.
     */
    fun signout(context: Context, email: String, callback: SimpleAPICallback) =
        api.signout(email, deviceToken).enqueue(RetrofitCallback(context, callback))

    /**
     * The package name goes as project_id, and the install state as 1 (installed) or 0 (removed).
     */
    fun postAppInstallStatus(context: Context, packageName: String, installed: Boolean, callback: SimpleAPICallback) =
        api.postAppInstallStatus(deviceToken, AppSettings.lat, AppSettings.lon, mobileNo, countryCode, packageName, flag(installed))
            .enqueue(RetrofitCallback(context, callback))

    companion object {
        // Sent as the device type by postMobileNumber and registerWithGmail.
        private const val DEVICE_TYPE = "android"
    }
}
