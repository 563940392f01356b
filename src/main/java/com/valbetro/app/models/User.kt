/*
 * Holds one user's profile. Name and email are required when the object is built; every other
 * detail starts null until it is set, so null marks a detail that has not been filled in. The
 * yes/no details are nullable Booleans, which keeps an unanswered question apart from false.
 */
package com.valbetro.app.models

import com.valbetro.app.AppSettings

class User(var name: String, var email: String) {
    var mobileNo: String? = null
    var user_id: String? = null
    var accountNo: String? = null
    var icNumber: String? = null
    var countryCode: String? = null
    var language: String? = null
    var monthlyIncome: String? = null
    var occupation: String? = null
    var gender: String? = null
    var dateOfBirth: String? = null
    var country: String? = null
    var state: String? = null
    var race: String? = null
    var hasCar: Boolean? = null
    var hasHouse: Boolean? = null
    var hasBike: Boolean? = null
    var hasInsurance: Boolean? = null
    var hasCreditCard: Boolean? = null
    var hasParent: Boolean? = null
    var hasBusiness: Boolean? = null
    var kids_age: String? = null
    var kids: String? = null
    var pet: Boolean? = null
    var pet_type: String? = null
    var referral_code: String? = null
    var available_cashout: String? = null
    var pending_cashout: String? = null
    var accountName: String? = null
    var bankName: String? = null
    var business_url: String? = null
    var business_industry: String? = null
    var email_verified: Boolean? = null
    /**
     * Reads the global AppSettings registration flag rather than any field here, so a User with
     * every field set still counts as empty while the app is not registered.
     */
    val isEmptyUser: Boolean
        get() = !AppSettings.isRegistered
}
