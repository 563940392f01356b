/*
 * Base class for API result handlers: subclasses override any of the empty hooks, and the internal
 * success, error and failure entry points run them. Each entry point starts an AsyncTask on the
 * shared thread pool that calls the background hook on a worker thread, then the main hook in
 * onPostExecute on the UI thread, then complete, which starts a second task for
 * completeOnBackground and completeOnMain. For one reply the order is therefore background, main,
 * complete background, complete main. Exceptions from any hook are printed and swallowed, so the
 * later hooks still run.
 */
package com.valbetro.app.api

import android.os.AsyncTask

import com.google.gson.JsonElement

import java.text.ParseException

import retrofit2.Call

open class SimpleAPICallback {

    @Throws(ParseException::class)
    open fun successOnBackground(response: JsonElement) {

    }

    open fun successOnMain(response: JsonElement) {}

    internal fun success(response: JsonElement) {
        // THREAD_POOL_EXECUTOR lets the background hooks of several responses run at once, so
        // subclass state they share needs its own synchronization.
        object : AsyncTask<Void?, Void?, Void?>() {
            override fun doInBackground(vararg voids: Void?): Void? {
                try {
                    successOnBackground(response)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return null
            }

            override fun onPostExecute(aVoid: Void?) {
                super.onPostExecute(aVoid)
                try {
                    successOnMain(response)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // complete starts only after successOnMain has returned or thrown.
                complete(response)
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    open fun errorOnBackground(response: JsonElement) {

    }

    open fun errorOnMain(response: JsonElement) {

    }

    /**
     * Mirrors success for server-reported errors; RetrofitCallback passes the error body, or an
     * empty JsonObject when none parses.
     */
    internal fun error(response: JsonElement) {
        object : AsyncTask<Void?, Void?, Void?>() {
            override fun doInBackground(vararg voids: Void?): Void? {
                try {
                    errorOnBackground(response)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return null
            }

            override fun onPostExecute(aVoid: Void?) {
                super.onPostExecute(aVoid)
                try {
                    errorOnMain(response)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                complete(response)
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    open fun failureOnBackground(call: Call<JsonElement>, t: Throwable) {

    }

    open fun failureOnMain(call: Call<JsonElement>, t: Throwable) {

    }

    /**
     * Same shape for transport failures, except that complete receives null because no body
     * exists.
     */
    internal fun failure(call: Call<JsonElement>, t: Throwable) {
        object : AsyncTask<Void?, Void?, Void?>() {
            override fun doInBackground(vararg voids: Void?): Void? {
                try {
                    failureOnBackground(call, t)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return null
            }

            override fun onPostExecute(aVoid: Void?) {
                super.onPostExecute(aVoid)
                try {
                    failureOnMain(call, t)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                complete(null)
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Runs after every success, error or failure dispatch; response is null only after a failure.
     */
    open fun completeOnBackground(response: JsonElement?) {}
    open fun completeOnMain(response: JsonElement?) {}
    private fun complete(response: JsonElement?) {
        object : AsyncTask<Void?, Void?, Void?>() {
            override fun doInBackground(vararg voids: Void?): Void? {
                try {
                    completeOnBackground(response)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return null
            }

            override fun onPostExecute(aVoid: Void?) {
                super.onPostExecute(aVoid)
                try {
                    completeOnMain(response)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }
}
