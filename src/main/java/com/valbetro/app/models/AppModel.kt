/*
 * Holds one app record as parsed from JSON by Gson. Each property's @SerializedName gives its JSON
 * key, and @Expose marks it for Gson instances set to include only exposed fields. Most values,
 * including amounts, counts and dates, arrive and stay as strings. Only open_count,
 * referral_code_availability and appsflyer are Int, and already_installed, isNew and openable are
 * Boolean. Besides Gson, instances can be built through the single full constructor. Implementing
 * Serializable lets an instance be written with Java serialization, which also needs PromoCode to
 * be serializable.
 */
package com.valbetro.app.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class AppModel : Serializable {
    @SerializedName("project_id")
    @Expose
    var project_id: String = ""

    /**
     * The JSON key logo fills imageLink. Renaming the property is harmless as long as the
     * annotation value keeps matching the server's key.
     */
    @SerializedName("logo")
    @Expose
    var imageLink: String = ""

    @SerializedName("name")
    @Expose
    var name: String = ""

    /**
     * The JSON key link is stored here under a different property name.
     */
    @SerializedName("link")
    @Expose
    var playStoreLink: String = ""

    @SerializedName("referral_label")
    @Expose
    var referral_label: String = ""

    @SerializedName("referral_code")
    @Expose
    var referral_code: String = ""

    @SerializedName("total_collected")
    @Expose
    var total_collected: String = ""

    /**
     * play_store_id fills packageName, so look for the package under this name rather than one
     * derived from the key.
     */
    @SerializedName("play_store_id")
    @Expose
    var packageName: String = ""

    /**
     * cash_per_download lands in amount as text, so any arithmetic on it needs parsing first.
     */
    @SerializedName("cash_per_download")
    @Expose
    var amount: String = ""

    @SerializedName("start_date")
    @Expose
    var start_date: String = ""

    @SerializedName("end_date")
    @Expose
    var end_date: String = ""

    @SerializedName("created_date")
    @Expose
    var created_date: String = ""

    @SerializedName("max_downloads")
    @Expose
    var max_downloads: String = ""

    @SerializedName("remaining_download")
    @Expose
    var remaining_download: String = ""

    @SerializedName("cash_per_open")
    @Expose
    var cash_per_open: String = ""

    @SerializedName("reward_steps")
    @Expose
    var reward_steps: String = ""

    @SerializedName("more_info")
    @Expose
    var more_info: String = ""

    @SerializedName("image_one")
    @Expose
    var image_one: String = ""

    @SerializedName("image_two")
    @Expose
    var image_two: String = ""

    @SerializedName("image_three")
    @Expose
    var image_three: String = ""

    @SerializedName("terms_of_use")
    @Expose
    var terms_of_use: String = ""

    @SerializedName("promo_description")
    @Expose
    var promo_description: String = ""

    @SerializedName("affiliate_link")
    @Expose
    var affiliate_link: String = ""

    @SerializedName("open_tracking_url")
    @Expose
    var open_tracking_url: String = ""

    @SerializedName("money_receive")
    @Expose
    var money_receive: String = ""

    @SerializedName("shopee_status")
    @Expose
    var shopee_status: String = ""

    @SerializedName("tracking")
    @Expose
    var tracking: String = ""

    @SerializedName("video_url")
    @Expose
    var video_url: String = ""

    /**
     * promo_code, promocodes and promo_codes are three separate JSON keys. Only promo_codes is
     * parsed as an array.
     */
    @SerializedName("promo_code")
    @Expose
    var promo_code: String = ""

    @SerializedName("promocodes")
    @Expose
    var promocodes: String = ""

    /**
     * Gson expects a number here. A non-numeric value makes parsing fail instead of leaving 0.
     */
    @SerializedName("open_count")
    @Expose
    var open_count: Int = 0

    @SerializedName("referral_code_availability")
    @Expose
    var referral_code_availability: Int = 0

    @SerializedName("already_installed")
    @Expose
    var already_installed: Boolean = false

    /**
     * If neither the constructor nor the JSON supplies a value, reading this lateinit property
     * throws UninitializedPropertyAccessException.
     */
    @SerializedName("promo_codes")
    @Expose
    lateinit var promo_codes: Array<PromoCode>

    @SerializedName("isNew")
    @Expose
    var isNew: Boolean = false

    @SerializedName("openable")
    @Expose
    var openable: Boolean = false

    @SerializedName("appsflyer")
    @Expose
    var appsflyer: Int = 0

    constructor(
        project_id: String,
        imageLink: String,
        name: String,
        playStoreLink: String,
        referral_label: String,
        referral_code: String,
        open_count: Int,
        total_collected: String,
        referral_code_availability: Int,
        packageName: String,
        amount: String,
        start_date: String,
        end_date: String,
        created_date: String,
        max_downloads: String,
        remaining_download: String,
        cash_per_open: String,
        already_installed: Boolean,
        reward_steps: String,
        more_info: String,
        image_one: String,
        image_two: String,
        image_three: String,
        terms_of_use: String,
        promo_codes: Array<PromoCode>,
        promo_description: String,
        affiliate_link: String,
        open_tracking_url: String,
        money_receive: String,
        shopee_status: String,
        tracking: String,
        isNew: Boolean,
        video_url: String,
        promo_code: String,
        promocodes: String,
        appsflyer: Int,
        openable: Boolean
    ) {
        // Copies every argument into the property of the same name. Parameter order differs from
        // declaration order (for example, open_count is seventh and promo_codes twenty-fifth of
        // 37), so positional callers must follow the parameter list.
        this.project_id = project_id
        this.imageLink = imageLink
        this.name = name
        this.playStoreLink = playStoreLink
        this.referral_label = referral_label
        this.referral_code = referral_code
        this.open_count = open_count
        this.total_collected = total_collected
        this.referral_code_availability = referral_code_availability
        this.packageName = packageName
        this.amount = amount
        this.start_date = start_date
        this.end_date = end_date
        this.created_date = created_date
        this.max_downloads = max_downloads
        this.remaining_download = remaining_download
        this.cash_per_open = cash_per_open
        this.already_installed = already_installed
        this.reward_steps = reward_steps
        this.more_info = more_info
        this.image_one = image_one
        this.image_two = image_two
        this.image_three = image_three
        this.terms_of_use = terms_of_use
        this.promo_codes = promo_codes
        this.promo_description = promo_description
        this.isNew = isNew
        this.openable = openable
        this.affiliate_link = affiliate_link
        this.open_tracking_url = open_tracking_url
        this.money_receive = money_receive
        this.shopee_status = shopee_status
        this.tracking = tracking
        this.video_url = video_url
        this.promo_code = promo_code
        this.promocodes = promocodes
        this.appsflyer = appsflyer
    }
}
