/*
 * Checks how RetrofitCallback routes answers to the hooks of a SimpleAPICallback. Recorder logs
 * each hook with the thread it ran on. One test uses a real profile call to the test server.
 * Crafted responses are fed straight into onResponse, a client aimed at a closed port produces a
 * failure, and a refused profile shows the authentication dialog. Every case expects the same
 * order: the branch's background hook on a background thread, its main hook on the main thread,
 * then completeOnBackground and completeOnMain.
 */
package com.valbetro.app

import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.valbetro.app.activities.AboutActivity
import com.valbetro.app.activities.FacebookVerificationActivity
import com.valbetro.app.api.API
import com.valbetro.app.api.APIClass
import com.valbetro.app.api.APIInterface
import com.valbetro.app.api.RetrofitCallback
import com.valbetro.app.api.SimpleAPICallback
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.net.ServerSocket
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class RetrofitCallbackTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = TestSupport.startServer()
    }

    /** Notes each hook as "name@main" or "name@bg", in the order they run. */
    private class Recorder : SimpleAPICallback() {
        /**
         * Synchronized because hooks are added from both a background thread and the main thread.
         */
        val hooks: MutableList<String> = Collections.synchronizedList(mutableListOf())
        var body: JsonElement? = null
        /**
         * Starts non-null, so a null value later proves completeOnMain was actually called with
         * null.
         */
        var completed: JsonElement? = JsonObject()
        private fun note(hook: String) {
            hooks += hook + if (Looper.myLooper() == Looper.getMainLooper()) "@main" else "@bg"
        }
        override fun successOnBackground(response: JsonElement) = note("successOnBackground")
        override fun successOnMain(response: JsonElement) { body = response; note("successOnMain") }
        override fun errorOnBackground(response: JsonElement) = note("errorOnBackground")
        override fun errorOnMain(response: JsonElement) { body = response; note("errorOnMain") }
        override fun failureOnBackground(call: retrofit2.Call<JsonElement>, t: Throwable) = note("failureOnBackground")
        override fun failureOnMain(call: retrofit2.Call<JsonElement>, t: Throwable) = note("failureOnMain")
        override fun completeOnBackground(response: JsonElement?) = note("completeOnBackground")
        override fun completeOnMain(response: JsonElement?) { completed = response; note("completeOnMain") }
        /**
         * Waits only for completeOnMain. Since outcome() expects it last, the full hook list is in
         * place once it appears.
         */
        fun await() = apply { TestSupport.waitFor { "completeOnMain@main" in hooks } }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Binds a free port and closes it at once, so nothing listens there and calls through offline
     * fail to connect.
     */
    private val closedPort = ServerSocket(0).use { it.localPort }
    private val offline = Retrofit.Builder().baseUrl("http://127.0.0.1:$closedPort/")
        .addConverterFactory(GsonConverterFactory.create()).build().create(APIInterface::class.java)

    /**
     * The Call from getProjects is never executed; it only fills onResponse's call argument while
     * the crafted response decides the branch.
     */
    private fun answer(response: Response<JsonElement>) =
        Recorder().also { RetrofitCallback(app, it).onResponse(offline.getProjects("en"), response) }.await()

    private fun ok(json: String) = answer(Response.success(JsonParser().parse(json)))

    /**
     * outcome("success") gives the four hooks in order: the success background and main hooks,
     * then the two complete hooks.
     */
    private fun outcome(name: String) = listOf("${name}OnBackground@bg", "${name}OnMain@main", "completeOnBackground@bg", "completeOnMain@main")

    @Test
    fun profileFromServerReachesSuccessOnMainAfterItsBackgroundHook() {
        val user = TestSupport.registerUser("3101000001")
        val r = Recorder()
        // API.api is the client the app built against the test server's address.
        API.api!!.getProfile(app, user.mobileNo!!, user.countryCode!!, r)
        r.await()
        assertEquals(outcome("success"), r.hooks)
        assertTrue(r.body!!.asJsonObject["referral_code"].asString.startsWith("VB"))
        // completeOnMain is handed the same body that successOnMain saw.
        assertEquals(r.body, r.completed)
    }

    @Test
    fun answerBranches() {
        // A body with success "0" goes to the error hooks and shows its msg as a toast.
        val refused = ok("""{"success":"0","msg":"Not allowed"}""")
        assertEquals(outcome("error"), refused.hooks)
        assertEquals("Not allowed", ShadowToast.getTextOfLatestToast())

        // Reset so the null check after the loop proves none of the success answers showed a
        // toast.
        ShadowToast.reset()
        // success "1", an object without a success key and a top-level array all go to the success
        // hooks.
        for (json in listOf("""{"success":"1","msg":"Saved"}""", """{"name":"Ali"}""", """[{"id":1}]""")) {
            val r = ok(json)
            assertEquals(json, outcome("success"), r.hooks)
            assertEquals(JsonParser().parse(json), r.body)
        }
        assertNull(ShadowToast.getTextOfLatestToast())

        // A 500 whose body is not JSON still reaches the error hooks, with an empty JsonObject as
        // the body.
        val serverError = answer(Response.error(500, ResponseBody.create(null, "oops")))
        assertEquals(outcome("error"), serverError.hooks)
        assertEquals(JsonObject(), serverError.body)
        // A 503 with a JSON body hands that parsed body to the error hooks.
        val busy = answer(Response.error(503, ResponseBody.create(null, """{"success":"0","msg":"Busy"}""")))
        assertEquals(outcome("error"), busy.hooks)
        assertEquals(JsonParser().parse("""{"success":"0","msg":"Busy"}"""), busy.body)
    }

    @Test
    fun lostConnectionGoesToFailureWithToastAndCompleteGetsNull() {
        val r = Recorder()
        // APIClass wraps the unreachable client, so getProfile follows the app's normal path but
        // cannot connect.
        APIClass(offline).getProfile(app, "3101000002", "+60", r)
        r.await()
        assertEquals(outcome("failure"), r.hooks)
        // The failure path passes null to completeOnMain, replacing Recorder's non-null start
        // value.
        assertNull(r.completed)
        assertEquals("We lost connection, please check.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun authenticationFailedDialogReopensRegistrationOrExits() {
        // The number is registered on another device, so this device's get_profile is refused.
        val other = "device_token" to "other-device-3101000003"
        val number = arrayOf("mobile_number" to "3101000003", "country_code" to "+60")
        TestSupport.post("register", other, *number)
        TestSupport.post("verify_mobile_number", other, *number, "verification_code" to TestSupport.lastSentCode())

        val screen = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val r = Recorder()
        // The AboutActivity screen is passed as the context, so the dialog has an activity to show
        // in.
        API.api!!.getProfile(screen, "3101000003", "+60", r)
        r.await()
        assertEquals(outcome("error"), r.hooks)
        // For this refusal the msg toast is skipped and the dialog below is shown instead.
        assertNull("the msg toast is skipped", ShadowToast.getTextOfLatestToast())

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // Clicks the button, idles the looper so the click's work runs, and pops the activity it
        // started. Each call takes the next started intent in turn.
        fun press(button: Int): Intent {
            dialog.getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            return shadowOf(screen).nextStartedActivity
        }
        val again = press(AlertDialog.BUTTON_POSITIVE)
        val exit = press(AlertDialog.BUTTON_NEGATIVE)
        for (intent in listOf(again, exit)) {
            assertEquals(FacebookVerificationActivity::class.java.name, intent.component!!.className)
            val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            // Masking with both flags checks that both are set while allowing others.
            assertEquals(flags, intent.flags and flags)
        }
        assertTrue(again.getBooleanExtra(FacebookVerificationActivity.REGISTRATION_REQUIRED, false))
        assertTrue(exit.getBooleanExtra(FacebookVerificationActivity.FINISH, false))

        // Exit closes the registration screen at once; register again shows it.
        assertTrue(Robolectric.buildActivity(FacebookVerificationActivity::class.java, exit).setup().get().isFinishing)
        assertFalse(Robolectric.buildActivity(FacebookVerificationActivity::class.java, again).setup().get().isFinishing)
    }
}
