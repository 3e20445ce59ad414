/*
 * The static API: starts and stops recording of the current session.
 */
package com.smartlook.sdk.smartlook

import app.core.control.runtime.SessionController

object Smartlook {

    @JvmStatic
    fun startRecording() {
        SessionController.getInstance().startRecording()
    }

    @JvmStatic
    fun stopRecording() {
        SessionController.getInstance().stopRecording()
    }
}
