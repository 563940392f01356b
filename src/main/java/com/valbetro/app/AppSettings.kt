/*
 * Keeps the app's persistent local state in one private SharedPreferences file: registration and
 * bank flags, the signed-in user, an account amount, location, push identifiers and several option
 * lists. init must run first, because every accessor dereferences the preferences handle with !!
 * and throws until it is set. The user is stored as a single JSON string that the setter writes
 * and the getter parses field by field. Each option list is stored as one joined string per key
 * and split back on read. profileNotCompleted reads the user together with the race and occupation
 * lists to decide whether required profile data is missing.
 */
package com.valbetro.app

import android.content.Context
import android.content.SharedPreferences

import com.valbetro.app.models.User

import org.json.JSONObject

/**
 * A single process-wide instance, so every caller reads and writes through the same preferences
 * handle.
 */
object AppSettings {

    private const val APP_SETTINGS = "APP_SETTINGS"

    private const val AMOUNT_IN_ACCOUNT = "AMOUNT_IN_ACCOUNT"
    private const val LAT = "LAT"
    private const val LON = "LON"
    private const val IS_REGISTERED = "IS_REGISTERED"
    private const val HAS_BANK_ACCOUNT = "HAS_BANK_ACCOUNT"
    private const val HAS_INSTALLED_APP = "HAS_INSTALLED_APP"
    private const val USER = "USER"
    private const val DEVICE_TOKEN = "DEVICE_TOKEN"
    private const val REGISTRATION_ID = "REGISTRATION_ID"
    private const val APPS_LIST = "APPS_LIST"
    private const val INDUSTRIES_LIST = "INDUSTRIES_LIST"
    private const val GENDERS_LIST = "GENDERS_LIST"
    private const val RACES_LIST = "RACES_LIST"
    private const val INCOMES_LIST = "INCOMES_LIST"
    private const val OCCUPATION_LIST = "OCCUPATION_LIST"

    /**
     * Held only in memory and never written to preferences. It starts false on each process start,
     * and removeEverything does not touch it.
     */
    var isRecentlyInstalled = false

    /**
     * Null until init runs, and every accessor below uses !! on it.
     */
    private var preferences: SharedPreferences? = null

    /**
     * MODE_PRIVATE keeps the file private to this app. Calling init again replaces the handle with
     * one for the same file.
     */
    fun init(context: Context) {
        preferences = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE)
    }

    /**
     * Clears the registration state, user, amount, lists, location and install flag, but leaves
     * DEVICE_TOKEN and REGISTRATION_ID in place. Each key is removed in its own edit and apply().
     */
    fun removeEverything() {
        preferences!!.edit().remove(IS_REGISTERED).apply()
        preferences!!.edit().remove(HAS_BANK_ACCOUNT).apply()
        preferences!!.edit().remove(USER).apply()
        preferences!!.edit().remove(AMOUNT_IN_ACCOUNT).apply()
        preferences!!.edit().remove(APPS_LIST).apply()
        preferences!!.edit().remove(OCCUPATION_LIST).apply()
        preferences!!.edit().remove(INDUSTRIES_LIST).apply()
        preferences!!.edit().remove(GENDERS_LIST).apply()
        preferences!!.edit().remove(RACES_LIST).apply()
        preferences!!.edit().remove(INCOMES_LIST).apply()
        preferences!!.edit().remove(LAT).apply()
        preferences!!.edit().remove(LON).apply()
        preferences!!.edit().remove(HAS_INSTALLED_APP).apply()
    }

    val isRegistered: Boolean
        get() = preferences!!.getBoolean(IS_REGISTERED, false)

    fun setRegistered(isLoggedIn: Boolean) {
        preferences!!.edit().putBoolean(IS_REGISTERED, isLoggedIn).apply()
    }

    val hasBankAccount: Boolean
        get() = preferences!!.getBoolean(HAS_BANK_ACCOUNT, false)

    fun setHasBankAccount(value: Boolean) {
        preferences!!.edit().putBoolean(HAS_BANK_ACCOUNT, value).apply()
    }

    val hasInstalledApp: Boolean
        get() = preferences!!.getBoolean(HAS_INSTALLED_APP, false)

    fun setHasInstalledApp(value: Boolean) {
        preferences!!.edit().putBoolean(HAS_INSTALLED_APP, value).apply()
    }

    var user: User
        get() {
            // A missing key reads as the "" default. A user never saved, or one cleared by
            // removeEverything, therefore yields User("", "") without any JSON parse.
            val userJsonString = preferences!!.getString(USER, "")!!

            return if (userJsonString.isBlank())
                User("", "")
            else {
                // Every access parses the stored JSON again and returns a new User. Changes made
                // to the returned object are not stored until it is assigned back through the
                // setter.
                val userJson = JSONObject(userJsonString)

                // optString and optBoolean return "" and false for a missing key, so JSON lacking
                // any of these keys still parses, with those fields left empty or false.
                val name = userJson.optString("name")
                val email = userJson.optString("email")

                val u = User(name, email)

                u.user_id = userJson.optString("user_id")

                u.accountNo = userJson.optString("accountNo")
                u.accountName = userJson.optString("accountName")
                u.bankName = userJson.optString("bankName")

                u.icNumber = userJson.optString("icNumber")
                u.mobileNo = userJson.optString("mobileNo")
                u.countryCode = userJson.optString("countryCode")
                u.dateOfBirth = userJson.optString("dateOfBirth")
                u.occupation = userJson.optString("occupation")
                u.race = userJson.optString("race")
                u.gender = userJson.optString("gender")
                u.language = userJson.optString("language")
                u.country = userJson.optString("country")
                u.state = userJson.optString("state")
                u.monthlyIncome = userJson.optString("monthlyIncome")
                u.hasCreditCard = userJson.optBoolean("hasCreditCard")
                u.hasBusiness = userJson.optBoolean("hasBusiness")
                u.business_industry = userJson.optString("business_industry")
                u.business_url = userJson.optString("business_url")
                u.pet = userJson.optBoolean("pet")
                u.pet_type = userJson.optString("pet_type")
                u.kids = userJson.optString("kids")
                u.kids_age = userJson.optString("kids_age")
                u.hasHouse = userJson.optBoolean("hasHouse")
                u.hasCar = userJson.optBoolean("hasCar")
                u.hasBike = userJson.optBoolean("hasBike")
                u.hasInsurance = userJson.optBoolean("hasInsurance")
                u.hasParent = userJson.optBoolean("hasParent")

                u.referral_code = userJson.optString("referral_code")
                u.available_cashout = userJson.optString("available_cashout")
                u.pending_cashout = userJson.optString("pending_cashout")
                u.email_verified = userJson.optBoolean("email_verified")

                u
            }
        }
        /**
         * Keys written here must match the ones the getter reads, or the field silently reads back as
         * its empty default.
         */
        set(value) {
            // Builds a fresh object on each assignment, so the stored string holds exactly the
            // fields put here and replaces the previous JSON whole.
            val userJson = JSONObject()

            userJson.put("user_id", value.user_id)
            userJson.put("name", value.name)
            userJson.put("email", value.email)
            userJson.put("accountNo", value.accountNo)
            userJson.put("accountName", value.accountName)
            userJson.put("bankName", value.bankName)
            userJson.put("icNumber", value.icNumber)
            userJson.put("mobileNo", value.mobileNo)
            userJson.put("countryCode", value.countryCode)
            userJson.put("dateOfBirth", value.dateOfBirth)
            userJson.put("occupation", value.occupation)
            userJson.put("race", value.race)
            userJson.put("gender", value.gender)
            userJson.put("language", value.language)
            userJson.put("country", value.country)
            userJson.put("state", value.state)
            userJson.put("monthlyIncome", value.monthlyIncome)
            userJson.put("hasCreditCard", value.hasCreditCard)
            userJson.put("hasBusiness", value.hasBusiness)
            userJson.put("business_industry", value.business_industry)
            userJson.put("business_url", value.business_url)
            userJson.put("pet", value.pet)
            userJson.put("pet_type", value.pet_type)
            userJson.put("kids", value.kids)
            userJson.put("kids_age", value.kids_age)
            userJson.put("hasHouse", value.hasHouse)
            userJson.put("hasCar", value.hasCar)
            userJson.put("hasBike", value.hasBike)
            userJson.put("hasInsurance", value.hasInsurance)
            userJson.put("hasParent", value.hasParent)

            userJson.put("referral_code", value.referral_code)
            userJson.put("available_cashout", value.available_cashout)
            userJson.put("pending_cashout", value.pending_cashout)
            userJson.put("email_verified", value.email_verified)

            // apply() updates the in-memory map at once and writes to disk in the background, so
            // the getter sees the new value right away.
            preferences!!.edit().putString(USER, userJson.toString()).apply()
        }

    /**
     * Reads 0f when nothing is stored.
     */
    var amountInAccount: Float
        get() = preferences!!.getFloat(AMOUNT_IN_ACCOUNT, 0f)
        set(value) {
            preferences!!.edit().putFloat(AMOUNT_IN_ACCOUNT, value).apply()
        }

    /**
     * Kept as strings. Both lat and lon read "" until they are set.
     */
    var lat: String
        get() = preferences!!.getString(LAT, "")!!
        set(value) {
            preferences!!.edit().putString(LAT, value).apply()
        }

    var lon: String
        get() = preferences!!.getString(LON, "")!!
        set(value) {
            preferences!!.edit().putString(LON, value).apply()
        }

    /**
     * Like registration_id, this value survives removeEverything.
     */
    var deviceToken: String
        get() = preferences!!.getString(DEVICE_TOKEN, "")!!
        set(value) {
            preferences!!.edit().putString(DEVICE_TOKEN, value).apply()
        }

    var registration_id: String
        get() = preferences!!.getString(REGISTRATION_ID, "")!!
        set(value) {
            preferences!!.edit().putString(REGISTRATION_ID, value).apply()
        }

    /**
     * Splits on commas, the separator setAppsList writes. An empty or missing value yields a list
     * holding one empty string, not an empty list. An item that itself contains a comma reads back
     * as two items.
     */
    fun getAppsList(): List<String> {
        val string = preferences!!.getString(APPS_LIST, "")!!

        return string.split(",")
    }

    /**
     * Joins items with commas and no trailing separator, so ["a", "b", "c"] becomes "a,b,c". An
     * empty list stores "", which getAppsList returns as [""].
     */
    fun setAppsList(value: List<String>) {
        var string = ""

        (0 until value.size).forEach {
            string += value[it] + if (it < value.size - 1) "," else ""
        }

        preferences!!.edit().putString(APPS_LIST, string).apply()
    }

    /**
     * Uses ';' rather than ','. The industries, genders, races, incomes and occupations getters
     * all split on the same character their setters join with, so the two sides must change
     * together.
     */
    fun getIndustriesList(): List<String> {
        val string = preferences!!.getString(INDUSTRIES_LIST, "")!!

        return string.split(";")
    }

    /**
     * Same joining as setAppsList but with ';', so ["x", "y"] becomes "x;y".
     */
    fun setIndustriesList(value: List<String>) {
        var string = ""

        (0 until value.size).forEach {
            string += value[it] + if (it < value.size - 1) ";" else ""
        }

        preferences!!.edit().putString(INDUSTRIES_LIST, string).apply()
    }

    fun getGendersList(): List<String> {
        val string = preferences!!.getString(GENDERS_LIST, "")!!

        return string.split(";")
    }

    fun setGendersList(value: List<String>) {
        var string = ""

        (0 until value.size).forEach {
            string += value[it] + if (it < value.size - 1) ";" else ""
        }

        preferences!!.edit().putString(GENDERS_LIST, string).apply()
    }

    fun getRacesList(): List<String> {
        val string = preferences!!.getString(RACES_LIST, "")!!

        return string.split(";")
    }

    fun setRacesList(value: List<String>) {
        var string = ""

        (0 until value.size).forEach {
            string += value[it] + if (it < value.size - 1) ";" else ""
        }

        preferences!!.edit().putString(RACES_LIST, string).apply()
    }

    fun getIncomesList(): List<String> {
        val string = preferences!!.getString(INCOMES_LIST, "")!!

        return string.split(";")
    }

    fun setIncomesList(value: List<String>) {
        var string = ""

        (0 until value.size).forEach {
            string += value[it] + if (it < value.size - 1) ";" else ""
        }

        preferences!!.edit().putString(INCOMES_LIST, string).apply()
    }

    fun getOccupationList(): List<String> {
        val string = preferences!!.getString(OCCUPATION_LIST, "")!!

        return string.split(";")
    }

    fun setOccupationList(value: List<String>) {
        var string = ""

        (0 until value.size).forEach {
            string += value[it] + if (it < value.size - 1) ";" else ""
        }

        preferences!!.edit().putString(OCCUPATION_LIST, string).apply()
    }

    /**
     * Returns true when required profile data is missing or invalid. Branches are tested in order
     * and the first true one wins. Every branch except the final year check returns true outright.
     */
    fun profileNotCompleted(): Boolean {
        val races = getRacesList()

        // Birth year taken from the first four characters of the date of birth
        val age = "0${user.dateOfBirth!!.take(4)}".toInt()

        // The leading "0" keeps an empty date parseable: "" becomes "0", so age is 0 and the final
        // branch reports the profile incomplete. For "1990-05-12", take(4) gives "1990", and
        // "01990" parses to 1990, inside 1950..2003 inclusive. 1949 or 2004 counts as incomplete.
        // A date whose first four characters are not digits makes toInt throw before any branch
        // runs.
        return when {
            // The stored value must appear in its list, and each user access reparses the JSON.
            // With no occupation list stored the list is [""], so only an empty occupation passes
            // here, and the blank check below then catches it.
            !getOccupationList().contains(user.occupation)
            -> true
            !races.contains(user.race)
            -> true
            user.occupation!!.isBlank()
            -> true
            user.mobileNo!!.isBlank()
            -> true
            user.email!!.isBlank()
            -> true
            user.name!!.isBlank()
            -> true
            user.race!!.isBlank()
            -> true
            user.country!!.isBlank()
            -> true
            user.state!!.isBlank()
            -> true
            user.gender!!.isBlank()
            -> true
            user.language!!.isBlank()
            -> true
            user.monthlyIncome!!.isBlank()
            -> true
            // A business URL is required only when hasBusiness is true.
            user.hasBusiness!! && user.business_url!!.isBlank()
            -> true
            else -> !(age in 1950..2003)
        }
    }
}
