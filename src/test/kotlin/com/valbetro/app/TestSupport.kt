package com.valbetro.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.valbetro.app.models.User
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.server.StandInServer

/**
 * One stand-in server for the whole run; the app reads its address when App.onCreate builds the
 * API client, so tests call [startServer] from @BeforeClass.
 */
object TestSupport {
    val server: StandInServer by lazy { StandInServer().start() }
    private val http = OkHttpClient()

    fun startServer() {
        System.setProperty("valbetro.base_url", server.baseUrl)
    }

    /** Runs the main looper until [condition] holds, letting HTTP calls and AsyncTasks finish. */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
            Thread.sleep(20)
        }
    }

    /** Posts a form straight to the stand-in server, as another client would. */
    fun post(endpoint: String, vararg fields: Pair<String, String>): JsonObject {
        val body = FormBody.Builder().apply { fields.forEach { add(it.first, it.second) } }.build()
        http.newCall(Request.Builder().url(server.baseUrl + endpoint).post(body).build()).execute().use {
            return JsonParser().parse(it.body()!!.string()).asJsonObject
        }
    }

    /** The last 6-digit code the server "sent" by SMS or e-mail, read from its log. */
    fun lastSentCode(): String =
        server.takeLog().mapNotNull { Regex("code is (\\d{6})").find(it)?.groupValues?.get(1) }.last()

    /** Registers [mobile] for this device on the server and stores the user as registration does. */
    fun registerUser(mobile: String, countryCode: String = "+60"): User {
        val device = "device_token" to AppSettings.deviceToken
        post("register", device, "mobile_number" to mobile, "country_code" to countryCode)
        post("verify_mobile_number", device, "mobile_number" to mobile, "country_code" to countryCode,
            "verification_code" to lastSentCode(), "referral_code" to "")
        val user = AppSettings.user.apply { mobileNo = mobile; this.countryCode = countryCode }
        AppSettings.user = user
        AppSettings.setRegistered(true)
        return user
    }

    /** Lays [list] out on a tall screen and returns its row views. */
    fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    fun Activity.tap(id: Int) {
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the screen's Save button and checks the toast it answers with. */
    fun Activity.saveSays(message: Int) {
        findViewById<View>(R.id.saveButton).performClick()
        assertEquals(getString(message), ShadowToast.getTextOfLatestToast())
    }

    fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
}
