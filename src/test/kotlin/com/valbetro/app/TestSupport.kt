package com.valbetro.app

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import standin.server.StandInServer

/**
 * One stand-in server for the whole run; the app reads its address when App.onCreate builds the
 * API client, so tests call [startServer] from @BeforeClass.
 */
object TestSupport {
    val server: StandInServer by lazy { StandInServer().start() }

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
}
