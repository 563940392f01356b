// The device console stand-in, not a test: it starts the stand-in server and the app under Robolectric (the
// app's host here) and lets a person drive the app from standard input, one command a line. Robolectric needs
// its JUnit runner to build the Android sandbox, hence @RunWith and one @Test entry; the class name keeps
// Surefire from running it during `mvn test`. Started by stubs/console/start (see main below).
package standin.console

import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.server.StandInServer
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
class DeviceConsole {
    companion object {
        private lateinit var server: StandInServer
        private lateinit var out: PrintStream
        private lateinit var err: PrintStream
        private val appLog = File(System.getProperty("valbetro.console.log", "target/console-app.log"))

        /** Runs before Robolectric creates the app, so App.onCreate builds its API client for this server. */
        @BeforeClass @JvmStatic
        fun startServer() {
            // The app's, the SDKs' and the stand-ins' own prints and stack traces go to a file; standard output is the console's.
            out = System.out
            err = System.err
            PrintStream(FileOutputStream(appLog), true).let { System.setOut(it); System.setErr(it) }
            // Spinner.setSelection as on a device (listener on the next layout, onNothingSelected for -1), not
            // Robolectric's default of calling onItemSelected at once with whatever position was given.
            System.setProperty("robolectric.useRealSpinnerSelection", "true")
            server = StandInServer().start()
            System.setProperty("valbetro.base_url", server.baseUrl)
        }

        @AfterClass @JvmStatic
        fun stopServer() {
            server.stop()
            System.setOut(out)
            System.setErr(err)
        }

        /** `java -cp … standin.console.DeviceConsole`: JUnit's runner (for the sandbox), without its report. */
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(DeviceConsole::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }

    @Test
    fun run() {
        val device = Device(out)
        val screen = Screen(device, server, out)
        out.println("[device] stand-in server at ${server.baseUrl}; the app's own output goes to ${appLog.path}")
        out.println("[device] commands: screen, tap <id|text>, type <id> <text>, pick <id> <position|text>, back, wait [ms],")
        out.println("[device]   answer <email>, push key=value…, notification, token, install <pkg>, remove <pkg>, boot,")
        out.println("[device]   open <Activity> [key=value…], quit")
        attempt { device.launch(); device.waitFor(0) }
        screen.print()
        val input = System.`in`.bufferedReader()
        while (true) {
            out.print("> ")
            out.flush()
            val line = input.readLine()?.trim()
            if (line == null) { out.println(); break }
            if (line.isEmpty() || line.startsWith("#")) continue
            if (System.console() == null) out.println(line)   // echo piped input, so the transcript reads well
            val words = line.split(Regex("\\s+"))
            if (words[0] == "quit" || words[0] == "exit") break
            val rest = line.substringAfter(' ', "").trim()
            val afterFirst = rest.substringAfter(' ', "").trim()   // what follows <id> in type and pick
            fun need(n: Int, usage: String) = require(words.size > n) { "usage: $usage" }
            attempt {
                when (words[0]) {
                    "screen" -> screen.showLastToast = true
                    "tap" -> { need(1, "tap <id|text>"); screen.tap(rest) }
                    "type" -> { need(1, "type <id> <text>"); screen.type(words[1], afterFirst) }
                    "pick" -> { need(2, "pick <id> <position|text>"); screen.pick(words[1], afterFirst) }
                    "back" -> screen.back()
                    "wait" -> device.waitFor(words.getOrNull(1)?.toLongOrNull() ?: 1000)
                    "answer" -> { need(1, "answer <email>"); device.answer(words[1]) }
                    "push" -> device.push(words.drop(1).associate { it.substringBefore('=') to it.substringAfter('=', "") })
                    "notification" -> device.tapNotification()
                    "token" -> device.refreshToken()
                    "install" -> { need(1, "install <package>"); device.install(words[1]) }
                    "remove" -> { need(1, "remove <package>"); device.remove(words[1]) }
                    "boot" -> device.boot()
                    "open" -> { need(1, "open <Activity> [key=value…]"); device.open(words[1], words.drop(2)) }
                    else -> throw IllegalArgumentException("unknown command '${words[0]}'")
                }
            }
            attempt { device.waitFor(0) }   // what the command set going (HTTP calls, new screens) settles; no time passes
            screen.print()
        }
        out.println("[device] bye")
    }

    /** Runs one step; what the app throws is reported (a device would say the app has stopped) and the console goes on. */
    private fun attempt(step: () -> Unit) {
        try {
            step()
        } catch (e: Throwable) {
            val where = e.stackTrace.firstOrNull { it.className.startsWith("com.valbetro.app") }
            if (e is IllegalArgumentException && where == null) return out.println("[device] ${e.message}")
            out.println("[device] the app crashed: $e" + (where?.let { " (at $it)" } ?: "") + "; stack trace in ${appLog.path}")
            e.printStackTrace()
        }
    }
}
