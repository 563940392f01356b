// The device console stand-in, not a test: the system's part that Robolectric (the app's host here) only
// records. It keeps the activity back stack, runs started services, installs and removes packages, sends the
// system's broadcasts, delivers push messages and activity results, taps notifications, and stands in for
// other apps by saying what would have opened.
package standin.console

import android.app.*
import android.content.*
import android.content.pm.*
import android.net.Uri
import android.os.Looper
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import com.valbetro.app.services.MyFirebaseInstanceIDService
import com.valbetro.app.services.MyFirebaseMessagingService
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import java.io.PrintStream
import java.time.Duration
import java.util.IdentityHashMap

class Device(private val out: PrintStream) {
    val app = RuntimeEnvironment.getApplication()!!
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val appPackage = "com.valbetro.app."

    /** An activity on the back stack, with the request that started it, for delivering its result. */
    class Entry(val controller: ActivityController<out Activity>, val request: Intent, val requestCode: Int, val caller: Entry?) {
        val activity: Activity get() = controller.get()
        val name: String get() = activity.javaClass.simpleName
        var resumed = true
        var stopped = false
    }

    /** A startActivityForResult that went to another app (Google sign-in): answered by `answer` or `back`. */
    class Waiting(val caller: Entry, val intent: Intent)

    val stack = mutableListOf<Entry>()
    val top: Entry? get() = stack.lastOrNull()
    var waiting: Waiting? = null
    private val services = linkedMapOf<String, ServiceController<out Service>>()
    val runningServices get() = services.keys.map { it.substringAfterLast('.') }
    private var startId = 0

    fun say(line: String) = out.println("[device] $line")

    fun launch() {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName) ?: error("the manifest names no launcher activity")
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1)
    }

    /** Lets [ms] of device time pass in 100 ms steps; after each, HTTP calls and background work finish. */
    fun waitFor(ms: Long) {
        settle()
        for (step in generateSequence(ms) { it - 100 }.takeWhile { it > 0 }) {
            looper.idleFor(Duration.ofMillis(minOf(step, 100)))
            settle()
        }
    }

    private fun settle() {
        var quiet = 0
        repeat(2000) {
            pump()
            quiet = if (busy()) 0 else quiet + 1
            if (quiet == 3) return
            Thread.sleep(5)
        }
        say("still busy after 10 s; going on")
    }

    /**
     * Busy while the main looper has a task due, or another thread runs an HTTP call (OkHttp names its thread
     * after the URL meanwhile) or the app's own code (an AsyncTask's doInBackground). Libraries' own
     * background work (the Facebook SDK calling the Internet) does not hold the device up.
     */
    private fun busy(): Boolean = !looper.isIdle || Thread.getAllStackTraces().any { (thread, frames) ->
        thread !== Looper.getMainLooper().thread && (thread.name.startsWith("OkHttp http") ||
            thread.state in listOf(Thread.State.RUNNABLE, Thread.State.BLOCKED) && frames.any { it.className.startsWith(appPackage) })
    }

    /** Does what the app asked of the system since the last call, until nothing more is asked. */
    fun pump() {
        repeat(50) {
            looper.idle()
            val started = generateSequence { shadowOf(app).nextStartedActivityForResult }.toList()
            started.forEach { startActivity(it.intent, it.requestCode) }
            if (!(finishActivities() or runServices()) && started.isEmpty()) return
        }
    }

    fun startActivity(intent: Intent, requestCode: Int) {
        val name = intent.component?.className
            ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo?.takeIf { it.packageName == app.packageName }?.name
        if (name == null || !name.startsWith(appPackage)) {
            say("opened ${describe(intent)}")
            val caller = top
            if (requestCode >= 0 && caller != null) {
                waiting = Waiting(caller, intent)
                say("${caller.name} waits for its result: `answer <email>` (Google sign-in) or `back`")
            }
            return
        }
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) stack.reversed().forEach(::destroy)
        else if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0) {
            val i = stack.indexOfLast { it.activity.javaClass.name == name }
            if (i >= 0) stack.subList(i, stack.size).reversed().forEach(::destroy)
        }
        val below = top
        if (below != null && below.resumed) { below.controller.pause(); below.resumed = false }
        val controller = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity::class.java), intent)
        try {
            recording(controller.get()) { controller.setup() }
        } catch (e: Throwable) {
            // A device would end the process; here the half-built screen goes and the one below resumes.
            runCatching { controller.destroy() }
            releaseReceivers(controller.get())
            resumeTop()
            throw e
        }
        stack += Entry(controller, intent, requestCode, below)
        say("started ${name.substringAfterLast('.')}" + if (requestCode >= 0) " for a result" else "")
        if (below != null && !below.stopped && below in stack) { below.controller.stop(); below.stopped = true }
    }

    /** Removes finished activities, hands a started-for-result one's result to its caller, resumes the one below. */
    private fun finishActivities(): Boolean {
        val done = stack.filter { it.activity.isFinishing || it.activity.isDestroyed }
        if (done.isEmpty()) return false
        stack.removeAll(done)
        for (e in done.reversed()) {
            if (e.resumed) { e.controller.pause(); e.resumed = false }
            val caller = e.caller
            if (e.requestCode >= 0 && caller != null && caller in stack) {
                val result = shadowOf(e.activity)
                val code = mapOf(Activity.RESULT_OK to "RESULT_OK", Activity.RESULT_CANCELED to "RESULT_CANCELED")[result.resultCode]
                say("${e.name} returned ${code ?: result.resultCode} to ${caller.name}")
                shadowOf(caller.activity).receiveResult(e.request, result.resultCode, result.resultIntent)
            }
        }
        resumeTop()
        done.forEach(::destroy)
        if (stack.isEmpty()) say("no activity of the app is left: the home screen shows")
        return true
    }

    private fun resumeTop() {
        val t = top ?: return
        recording(t.activity) {
            if (t.stopped) { t.controller.restart(); t.stopped = false }
            if (!t.resumed) { t.controller.resume(); t.resumed = true }
        }
    }

    private fun destroy(e: Entry) {
        stack.remove(e)
        if (e.resumed) e.controller.pause()
        if (!e.stopped) e.controller.stop()
        e.controller.destroy()
        e.resumed = false; e.stopped = true
        say("finished ${e.name}")
        // The window manager removes a destroyed activity's windows ("leaked window").
        ShadowDialog.getShownDialogs().filter { it.isShowing && owner(it.context) === e.activity }.forEach { it.dismiss() }
        releaseReceivers(e.activity)
        if (waiting?.caller === e) waiting = null
    }

    private fun runServices(): Boolean {
        val started = generateSequence { shadowOf(app).nextStartedService }.toList()
        for (intent in started) {
            val name = intent.component?.className
            if (name == null || !name.startsWith(appPackage)) { say("no such service on this device: ${describe(intent)}"); continue }
            val controller = services.getOrPut(name) {
                say("service ${name.substringAfterLast('.')} created")
                Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).also { c -> recording(c.get()) { c.create() } }
            }
            recording(controller.get()) { controller.withIntent(intent).startCommand(0, ++startId) }
        }
        val stopped = generateSequence { shadowOf(app).nextStoppedService }.mapNotNull { services.remove(it.component?.className) }.toList()
        for (controller in stopped) {
            controller.destroy()
            releaseReceivers(controller.get())
            say("service ${controller.get().javaClass.simpleName} stopped")
        }
        return started.isNotEmpty() || stopped.isNotEmpty()
    }

    /** Receivers that each activity or service registered in its lifecycle calls, released when it is destroyed. */
    private val registeredBy = IdentityHashMap<Context, List<BroadcastReceiver>>()

    private fun receivers() = shadowOf(app).registeredReceivers.map { it.broadcastReceiver }

    private fun <T> recording(component: Context, block: () -> T): T {
        val before = receivers()
        try {
            return block()
        } finally {
            val added = receivers().filter { r -> before.none { it === r } }
            if (added.isNotEmpty()) registeredBy[component] = registeredBy[component].orEmpty() + added
        }
    }

    /** As the system does ("has leaked IntentReceiver"), it unregisters what a destroyed component left registered. */
    private fun releaseReceivers(component: Context) {
        val current = receivers()
        registeredBy.remove(component).orEmpty().filter { r -> current.any { it === r } }.forEach {
            say("${component.javaClass.simpleName} left ${it.javaClass.name.substringAfterLast('.')} registered; the system removes it")
            app.unregisterReceiver(it)
        }
    }

    private fun owner(context: Context?): Context? =
        if (context is ContextWrapper && context !is Activity && context !is Service) owner(context.baseContext) else context

    /** Starts a screen as the system would; values true/false go as booleans (FINISH, REGISTRATION_REQUIRED), others as strings. */
    fun open(activity: String, extras: List<String>) {
        val intent = Intent().setClassName(app, if ('.' in activity) activity else "${appPackage}activities.$activity")
        for (kv in extras) {
            val (key, value) = kv.substringBefore('=') to kv.substringAfter('=', "")
            if (value == "true" || value == "false") intent.putExtra(key, value.toBoolean()) else intent.putExtra(key, value)
        }
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1)
    }

    /** The Google sign-in screen's answer: RESULT_OK with a signed-in account for [email]. */
    fun answer(email: String) {
        val w = waiting ?: throw IllegalArgumentException("no screen is waiting for a result")
        waiting = null
        val id = Integer.toHexString(email.hashCode())
        val account = GoogleSignInAccount.zaa(JSONObject().put("id", id).put("tokenId", "id-token-$id").put("email", email)
            .put("displayName", email.substringBefore('@')).put("expirationTime", System.currentTimeMillis() / 1000 + 3600)
            .put("obfuscatedIdentifier", "obf-$id").put("grantedScopes", JSONArray(listOf("email", "profile", "openid"))).toString())
        say("signed in as $email; RESULT_OK to ${w.caller.name}")
        shadowOf(w.caller.activity).receiveResult(w.intent, Activity.RESULT_OK,
            Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS))
    }

    /** Back while another app is in front: it closes with RESULT_CANCELED. False if none is. */
    fun backFromOtherApp(): Boolean {
        val w = waiting ?: return false
        waiting = null
        say("the other app closed; RESULT_CANCELED to ${w.caller.name}")
        shadowOf(w.caller.activity).receiveResult(w.intent, Activity.RESULT_CANCELED, null)
        return true
    }

    fun push(data: Map<String, String>) {
        say("push message $data")
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().apply { get().onMessageReceived(RemoteMessage(data)) }.destroy()
    }

    fun refreshToken() {
        say("new Instance ID token ${FirebaseInstanceId.getInstance().token?.take(12)}…")
        Robolectric.buildService(MyFirebaseInstanceIDService::class.java).create().apply { get().onTokenRefresh() }.destroy()
    }

    fun tapNotification() {
        val nm = app.getSystemService(NotificationManager::class.java)
        val sbn = nm.activeNotifications.lastOrNull { it.notification.contentIntent != null }
            ?: throw IllegalArgumentException("no notification to tap")
        say("tapped notification \"${sbn.notification.extras.getCharSequence(Notification.EXTRA_TITLE)}\"")
        sbn.notification.contentIntent.send()
        // What a PendingIntent starts is nobody's startActivityForResult.
        while (true) startActivity((shadowOf(app).nextStartedActivityForResult ?: break).intent, -1)
        if (sbn.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) nm.cancel(sbn.tag, sbn.id)
    }

    /** A user-installed app (not a system one) with a launcher activity, then the system's PACKAGE_ADDED. */
    fun install(pkg: String) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg; versionName = "1.0"
            firstInstallTime = System.currentTimeMillis(); lastUpdateTime = firstInstallTime
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg; flags = 0; targetSdkVersion = 33; nonLocalizedLabel = pkg
                sourceDir = "/data/app/$pkg/base.apk"; publicSourceDir = sourceDir
            }
        })
        val launcher = ComponentName(pkg, "$pkg.MainActivity")
        pm.addActivityIfNotPresent(launcher)
        pm.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        say("installed $pkg")
        broadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$pkg")))
    }

    fun remove(pkg: String) {
        require(pkg != app.packageName) { "the app under test stays installed" }
        shadowOf(app.packageManager).deletePackage(pkg)
        say("removed $pkg")
        broadcast(Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Uri.parse("package:$pkg")))
    }

    fun boot() = broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))

    private fun broadcast(intent: Intent) {
        val names = shadowOf(app).getReceiversForIntent(intent).map { it.javaClass.name.substringAfterLast('.') }
        say("broadcast ${intent.action?.substringAfterLast('.')} to ${names.size} receiver(s) ${names.joinToString()}".trimEnd())
        app.sendBroadcast(intent)
    }

    fun describe(intent: Intent): String {
        if (intent.action == Intent.ACTION_CHOOSER)
            return "a chooser \"${intent.getCharSequenceExtra(Intent.EXTRA_TITLE)}\" for " + (intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let(::describe) ?: "nothing")
        val extras = intent.extras?.let { b -> b.keySet().sorted().map { k -> "$k=${b.get(k)}".replace('\n', ' ').take(100) } }.orEmpty()
        return (listOfNotNull(intent.action?.removePrefix("android.intent.action."), intent.dataString,
            intent.component?.flattenToShortString() ?: intent.`package`, intent.type) + extras).joinToString(" ")
    }
}
