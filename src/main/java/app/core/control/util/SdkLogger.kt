/*
 * Writes the SDK's log lines to logcat and to the log listener, letting through only the levels
 * that the filters list (all levels until filters are set).
 */
package app.core.control.util

import android.util.Log
import com.smartlook.sdk.smartlook.LogListener

object SdkLogger {

    private var logListener: LogListener? = null
    private var logFilters: List<Int>? = null

    fun setLogListener(logListener: LogListener?) {
        this.logListener = logListener
    }

    fun setLogFilters(logFilters: List<Int>) {
        this.logFilters = logFilters
    }

    fun log(level: Int, tag: String, message: String) {
        if (logFilters?.contains(level) == false) {
            return
        }
        Log.i(tag, message)
        logListener?.onLog(level, tag, message)
    }
}
