/*
 * Gson model of a status and message reply; isSuccessful matches status to "success" ignoring
 * case, and throws when status is missing.
 */
package com.valbetro.app.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class BaseResponse {

    @Expose
    @SerializedName("status")
    private var status: String? = null

    @Expose
    @SerializedName("message")
    val message: String? = null

    fun isSuccessful() = "success".equals(status!!, true)

}
