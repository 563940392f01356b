/*
 * Declares the server's HTTP endpoints for Retrofit, which generates the implementation; each
 * method builds a new, unexecuted Call whose reply arrives as a raw Gson JsonElement, leaving
 * parsing to the caller. Paths are relative and resolve against the base URL of the Retrofit
 * instance that creates this interface. Methods marked @FormUrlEncoded with @POST send their
 * @Field values as a URL-encoded form body, while @GET methods append their @Query values to the
 * URL. Most calls identify the user by the same device_token, mobile_number and country_code trio.
 * A Call runs only once, through execute or enqueue, for example with a RetrofitCallback from this
 * package.
 */
package com.valbetro.app.api

import com.google.gson.JsonElement

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface APIInterface {

    /**
     * Registration request; all seven parameters are non-null Strings, so Kotlin rejects a null
     * argument before a request is built, while an empty string is still sent as an empty field.
     */
    @FormUrlEncoded
    @POST("register")
    fun postMobileNumber(
        @Field("registration_id") registration_id: String,
        @Field("device_token") deviceToken: String,
        @Field("mobile_number") mobileNumber: String,
        @Field("country_code") countryCode: String,
        @Field("referral_code") referral_code: String,
        @Field("app_version") app_version: String,
        @Field("device_type") device_type: String
    ): Call<JsonElement>

    /**
     * The Kotlin parameter otp goes out under the form name verification_code, because only the
     * annotation string reaches the request.
     */
    @FormUrlEncoded
    @POST("verify_mobile_number")
    fun postOTP(
        @Field("device_token") deviceToken: String,
        @Field("mobile_number") mobileNumber: String,
        @Field("country_code") countryCode: String,
        @Field("verification_code") otp: String,
        @Field("referral_code") referral_code: String
    ): Call<JsonElement>

    /**
     * Sends the whole profile in one form; the eight Int parameters from credit_card to pet are
     * written as decimal text, so 1 becomes "1" and 0 becomes "0" in the body.
     */
    @FormUrlEncoded
    @POST("update_profile")
    fun postProfile(
        @Field("lang") lang: String,
        @Field("device_token") deviceToken: String,
        @Field("latitude") latitude: String,
        @Field("longitude") longitude: String,
        @Field("mobile_number") mobileNumber: String,
        @Field("country_code") countryCode: String,
        @Field("name") name: String,
        @Field("email") email: String,
        @Field("dob") dob: String,
        @Field("occupation") occupation: String,
        @Field("race") race: String,
        @Field("gender") gender: String,
        @Field("language") language: String,
        @Field("country") country: String,
        @Field("state") state: String,
        @Field("monthly_income") monthlyIncome: String,
        @Field("credit_card") creditCard: Int,
        @Field("house") house: Int,
        @Field("car") car: Int,
        @Field("bike") bike: Int,
        @Field("insurance") insurance: Int,
        @Field("business") business: Int,
        @Field("parent") parent: Int,
        @Field("pet") pet: Int,
        @Field("business_url") business_url: String,
        @Field("business_industry") business_industry: String,
        @Field("pet_type") pet_type: String,
        @Field("kids") kids: String,
        @Field("kids_age") kids_age: String
    ): Call<JsonElement>

    /**
     * Despite the get prefix this is a form POST, so lang and the identity fields travel in the
     * body, not the URL.
     */
    @FormUrlEncoded
    @POST("get_profile")
    fun getProfile(
        @Field("lang") lang: String,
        @Field("device_token") deviceToken: String,
        @Field("mobile_number") mobileNumber: String,
        @Field("country_code") countryCode: String
    ): Call<JsonElement>

    /**
     * apps and installed_dates are each a single String, so the caller must flatten any list of
     * apps or dates into one value before calling.
     */
    @FormUrlEncoded
    @POST("recheck")
    fun postRecheck(
        @Field("device_token") deviceToken: String,
        @Field("latitude") latitude: String,
        @Field("longitude") longitude: String,
        @Field("mobile_number") mobileNumber: String,
        @Field("country_code") countryCode: String,
        @Field("apps") apps: String,
        @Field("installed_dates") installed_dates: String
    ): Call<JsonElement>

    /**
     * Two overloads share the get_projects path: this one adds the identity query parameters, the
     * one below sends only language, and Kotlin picks between them by argument count.
     */
    @GET("get_projects")
    fun getProjects(
        @Query("language") language: String,
        @Query("device_token") device_token: String,
        @Query("country_code") country_code: String,
        @Query("mobile_number") mobile_number: String
    ): Call<JsonElement>

    /**
     * Needs no identity values and builds a URL with a single language query parameter.
     */
    @GET("get_projects")
    fun getProjects(
        @Query("language") language: String
    ): Call<JsonElement>

    /**
     * installation_status is an Int sent as decimal text, while project_id stays a String.
     */
    @FormUrlEncoded
    @POST("install")
    fun postAppInstallStatus(
        @Field("device_token") deviceToken: String,
        @Field("latitude") latitude: String,
        @Field("longitude") longitude: String,
        @Field("mobile_number") mobileNumber: String,
        @Field("country_code") countryCode: String,
        @Field("project_id") projectId: String,
        @Field("installation_status") installationStatus: Int
    ): Call<JsonElement>

    /**
     * Bank and IC details are sent as form fields in the body, not in the URL.
     */
    @FormUrlEncoded
    @POST("update_bank")
    fun postBankDetails(
        @Field("device_token") deviceToken: String,
        @Field("mobile_number") mobileNumber: String,
        @Field("country_code") countryCode: String,
        @Field("bank_name") bankName: String,
        @Field("account_number") accountNumber: String,
        @Field("account_name") accountName: String,
        @Field("ic_number") icNumber: String
    ): Call<JsonElement>

    /**
     * Named as a fetch but sent as a form POST with the same bank fields as postBankDetails, minus
     * ic_number.
     */
    @FormUrlEncoded
    @POST("get_transaction_history")
    fun getTransactionsHistory(
        @Field("device_token") deviceToken: String,
        @Field("mobile_number") mobileNumber: String,
        @Field("country_code") countryCode: String,
        @Field("bank_name") bankName: String,
        @Field("account_number") accountNumber: String,
        @Field("account_name") accountName: String
    ): Call<JsonElement>

    /**
     * Carries only the identity trio, with no amount field.
     */
    @FormUrlEncoded
    @POST("cashout")
    fun cashOut(
        @Field("device_token") deviceToken: String,
        @Field("mobile_number") mobileNumber: String,
        @Field("country_code") countryCode: String
    ): Call<JsonElement>

    @FormUrlEncoded
    @POST("install_already")
    fun post_InstallAlready(
        @Field("device_token") deviceToken: String,
        @Field("mobile_number") mobileNumber: String,
        @Field("country_code") countryCode: String,
        @Field("project_id") projectId: String
    ): Call<JsonElement>

    /**
     * The path string is sent exactly as written, so changing its spelling changes the route
     * called.
     */
    @FormUrlEncoded
    @POST("selfAppUnistall")
    fun post_selfAppUnistall(
        @Field("device_token") deviceToken: String,
        @Field("country_code") countryCode: String,
        @Field("mobile_number") mobileNumber: String
    ): Call<JsonElement>

    /**
     * Retrofit URL-encodes each query value, so a project_id holding spaces or an ampersand still
     * arrives as one parameter.
     */
    @GET("get_single_project")
    fun get_single_project(
        @Query("language") language: String,
        @Query("device_token") deviceToken: String,
        @Query("country_code") countryCode: String,
        @Query("mobile_number") mobileNumber: String,
        @Query("project_id") project_id: String
    ): Call<JsonElement>


    /**
     * click_project, open_project and try_project take identical fields and differ only in path.
     */
    @FormUrlEncoded
    @POST("click_project")
    fun click_project(
        @Field("device_token") deviceToken: String,
        @Field("country_code") country_code: String,
        @Field("mobile_number") mobileNumber: String,
        @Field("project_id") project_id: String
    ): Call<JsonElement>

    @FormUrlEncoded
    @POST("open_project")
    fun open_project(
        @Field("device_token") deviceToken: String,
        @Field("country_code") country_code: String,
        @Field("mobile_number") mobileNumber: String,
        @Field("project_id") project_id: String
    ): Call<JsonElement>

    @FormUrlEncoded
    @POST("try_project")
    fun try_project(
        @Field("device_token") deviceToken: String,
        @Field("country_code") country_code: String,
        @Field("mobile_number") mobileNumber: String,
        @Field("project_id") project_id: String
    ): Call<JsonElement>

    @FormUrlEncoded
    @POST("promocodes_copy")
    fun promocodes_copy(
        @Field("device_token") deviceToken: String,
        @Field("mobile_number") mobileNumber: String,
        @Field("country_code") countryCode: String,
        @Field("promo_code") promo_code: String,
        @Field("project_id") project_id: String
    ): Call<JsonElement>

    /**
     * latitude and longitude are Strings here, so the caller decides their text format before
     * sending.
     */
    @FormUrlEncoded
    @POST("register_with_gmail")
    fun registerWithGmail(
        @Field("language") language: String, @Field("code") code: String,
        @Field("latitude") latitude: String,
        @Field("longitude") longitude: String,
        @Field("registration_id") registration_id: String,
        @Field("device_token") deviceToken: String,
        @Field("email") email: String,
        @Field("mobile_number") mobileNumber: String,
        @Field("country_code") countryCode: String,
        @Field("referral_code") referral_code: String,
        @Field("app_version") app_version: String,
        @Field("device_type") device_type: String
    ): Call<JsonElement>

    /**
     * Sends both email and new_email, and unlike most calls has no country_code field.
     */
    @FormUrlEncoded
    @POST("verify_code")
    fun verifyCode(
        @Field("language") language: String,
        @Field("device_token") deviceToken: String,
        @Field("mobile_number") mobileNumber: String,
        @Field("code") code: String,
        @Field("latitude") latitude: String,
        @Field("longitude") longitude: String,
        @Field("email") email: String,
        @Field("new_email") new_email: String
    ): Call<JsonElement>

    /**
     * A GET, so email, user_id and name all appear in the request URL's query string.
     */
    @GET("resend_email")
    fun resend_email(
        @Query("email") email: String,
        @Query("user_id") user_id: String,
        @Query("name") name: String
    ): Call<JsonElement>

    /**
     * Also a GET, identifying the session by email and device_token rather than the mobile-number
     * trio.
     */
    @GET("signout")
    fun signout(
        @Query("email") email: String,
        @Query("device_token") deviceToken: String
    ): Call<JsonElement>


    @FormUrlEncoded
    @POST("version")
    fun setVersion(
        @Field("language") language: String,
        @Field("device_token") deviceToken: String,
        @Field("latitude") latitude: String,
        @Field("longitude") longitude: String,
        @Field("mobile_number") mobileNumber: String?,
        @Field("registration_id") registration_id: String?,
        @Field("app_version") app_version: String,
        @Field("device_type") device_type: String
    ): Call<JsonElement>

    /**
     * Sends only referral_code, with no device or identity fields.
     */
    @FormUrlEncoded
    @POST("checkreferralcode")
    fun CheckReferralCode(
        @Field("referral_code") referral_code: String
    ): Call<JsonElement>



    /**
     * Form names are sent exactly as written, so To here and Code below keep their capital
     * letters.
     */
    @FormUrlEncoded
    @POST("twilio_step_1")
    fun TwilioStep1(
        @Field("To") To: String
    ): Call<JsonElement>


    @FormUrlEncoded
    @POST("twilio_step_2")
    fun TwilioStep2(
        @Field("To") To: String,
        @Field("Code") Code: String
    ): Call<JsonElement>



}
