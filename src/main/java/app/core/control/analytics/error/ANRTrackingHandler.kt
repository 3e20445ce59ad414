/*
 * Watches the main looper from one daemon thread: it posts a tick and records one "anr" entry in
 * the session when the tick waits longer than ANR_TIMEOUT_MS, then none until a tick is answered.
 */
package app.core.control.analytics.error

import android.os.Handler
import android.os.Looper
import app.core.control.runtime.SessionController
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class ANRTrackingHandler {

    fun initialize() {
        synchronized(ANRTrackingHandler::class.java) {
            if (watchdog != null) {
                return
            }
            val mainHandler = Handler(Looper.getMainLooper())
            watchdog = thread(isDaemon = true, name = "ANR watchdog") {
                // Set while the main looper stays blocked, so that one block gives one entry.
                var blocked = false
                while (true) {
                    val tick = CountDownLatch(1)
                    mainHandler.post { tick.countDown() }
                    val answered = tick.await(ANR_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    if (!answered && !blocked) {
                        SessionController.getInstance().record("anr", "main thread blocked over $ANR_TIMEOUT_MS ms")
                    }
                    blocked = !answered
                    if (answered) {
                        Thread.sleep(TICK_INTERVAL_MS)
                    }
                }
            }
        }
    }

    companion object {
        private const val ANR_TIMEOUT_MS = 5000L
        private const val TICK_INTERVAL_MS = 500L
        private var watchdog: Thread? = null
    }
}
