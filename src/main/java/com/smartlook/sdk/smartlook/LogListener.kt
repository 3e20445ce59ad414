/*
 * Receives every log line that the SDK lets through its filters.
 */
package com.smartlook.sdk.smartlook

fun interface LogListener {
    fun onLog(level: Int, tag: String, message: String)
}
