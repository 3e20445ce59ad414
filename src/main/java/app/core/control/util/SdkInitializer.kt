/*
 * Finds the running Application, which the handlers need, without being handed a Context.
 */
package app.core.control.util

import android.app.Application

object SdkInitializer {

    var application: Application? = null
        private set

    fun initialize() {
        application = Class.forName("android.app.ActivityThread")
            .getMethod("currentApplication")
            .invoke(null) as Application?
    }
}
