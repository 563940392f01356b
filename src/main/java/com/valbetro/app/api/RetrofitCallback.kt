/*
 * Adapts Retrofit's Callback to a SimpleAPICallback, sorting each reply into success, error or
 * failure before any hooks run. HTTP errors go to error with the parsed error body; HTTP successes
 * whose JSON object has a "success" value of "0" also go to error and may raise an authentication
 * dialog or a toast; every other body goes to success. Transport failures go to failure, with a
 * toast for lost connections. The wrapped callback can be swapped with setCallback, and each
 * outcome reaches whichever callback is current at that moment.
 */
package com.valbetro.app.api

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.valbetro.app.R
import com.valbetro.app.activities.FacebookVerificationActivity
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.io.IOException
import java.net.ConnectException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

public class RetrofitCallback(private val context: Context, private var callback: SimpleAPICallback) :
    Callback<JsonElement> {

    /**
     * A response arriving after this call goes to the new callback, even for a call enqueued
     * earlier.
     */
    fun setCallback(callback: SimpleAPICallback) {
        this.callback = callback
    }

    override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
        // Non-2xx status: only the error hooks run, and the method returns before any body
        // inspection.
        if (!response.isSuccessful) {
            try {
                // The error hooks get the error body's JSON object, or an empty object when it holds none.
                callback.error(response.errorBody()?.string()?.let { runCatching { JsonParser().parse(it).asJsonObject }.getOrNull() } ?: JsonObject())
            } catch (e: IOException) {
                // Reading errorBody can throw IOException, and then no hook runs for this
                // response.
                e.printStackTrace()
            }
            return
        }
        try {
            val jsonElement: JsonElement = response.body()
            // Only JSON objects are inspected; an array or primitive body goes straight to
            // success.
            if (jsonElement.isJsonObject) {
                val jsonObject = jsonElement.asJsonObject
                // A "success" value of "0" marks a failed request inside an HTTP success
                if (jsonObject.has("success")) {
                    val success = jsonObject["success"]
                    // asString turns both the number 0 and the string "0" into "0"; for example
                    // {"success":0,"msg":"Wrong code"} calls error and then toasts "Wrong code",
                    // while a value such as 1 falls through to success.
                    if ("0" == success.asString) {
                        // error is dispatched before the dialog and toast checks, so the error
                        // hooks run asynchronously even when the dialog below is shown.
                        callback.error(response.body())
                        if (jsonObject.has("0")) {
                            val value = jsonObject["0"]
                            // An "Authentication Failed" string under key "0" (case ignored)
                            // replaces the toast with a non-cancelable dialog whose two buttons
                            // both restart FacebookVerificationActivity.
                            if ("Authentication Failed".equals(value.asString, ignoreCase = true)) {
                                AlertDialog.Builder(context)
                                    .setTitle(context.getString(R.string.authentication_failed))
                                    .setMessage(context.getString(R.string.registered_elsewhere))
                                    .setPositiveButton(
                                        context.getString(R.string.register_again)
                                    ) { dialogInterface, i ->
                                        val intent = Intent(
                                            context,
                                            FacebookVerificationActivity::class.java
                                        )
                                        // NEW_TASK with CLEAR_TASK drops the existing back stack,
                                        // leaving the verification screen as the only activity.
                                        intent.addFlags(
                                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                                    Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        )
                                        intent.putExtra(FacebookVerificationActivity.REGISTRATION_REQUIRED, true)
                                        context.startActivity(intent)
                                    }
                                    .setNegativeButton(
                                        context.getString(R.string.lbl_exit)
                                    ) { dialogInterface, i ->
                                        val intent = Intent(
                                            context,
                                            FacebookVerificationActivity::class.java
                                        )
                                        intent.addFlags(
                                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                                    Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        )
                                        // Exit sends the FINISH extra instead of
                                        // REGISTRATION_REQUIRED.
                                        intent.putExtra(FacebookVerificationActivity.FINISH, true)
                                        context.startActivity(intent)
                                    }
                                    .setCancelable(false)
                                    .create().show()
                                // Returning here skips the msg toast.
                                return
                            }
                        }
                        if (jsonObject.has("msg")) {
                            val value = jsonObject["msg"]
                            Toast.makeText(context, value.asString, Toast.LENGTH_LONG).show()
                        }
                        return
                    }
                }
                // Reached for objects with no "success" key or with a value other than "0".
                callback.success(response.body())
            } else
                callback.success(response.body())
        } catch (e: IOException) {
            callback.error(response.body())
        }
    }

    override fun onFailure(call: Call<JsonElement>, t: Throwable) {
        // Failure hooks are dispatched first; the stack trace and toast follow without waiting for
        // them.
        callback.failure(call, t)
        t.printStackTrace()
        // Only unreachable-server cases get the toast; a timeout or other error shows nothing
        // beyond what the hooks do.
        if (t is ConnectException || t is UnknownHostException) {
            Toast.makeText(context, "We lost connection, please check.", Toast.LENGTH_LONG).show()
        }
    }
}
