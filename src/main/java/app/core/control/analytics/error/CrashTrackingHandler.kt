/*
 * Records each uncaught exception in the session as a "crash" entry, then hands it to the
 * handler that was there before.
 */
package app.core.control.analytics.error

import app.core.control.runtime.SessionController

class CrashTrackingHandler {

    fun initialize() {
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            SessionController.getInstance().record("crash", throwable.toString())
            previousHandler?.uncaughtException(thread, throwable)
        }
    }
}
