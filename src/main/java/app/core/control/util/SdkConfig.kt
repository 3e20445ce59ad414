/*
 * The SDK's process-wide settings: what setup stores and what the facade and the session read.
 */
package app.core.control.util

import app.core.control.settings.ApiConfig
import app.core.control.settings.UserFeatures

object SdkConfig {

    var deviceIdentificator: String? = null
    var eventTrackingMode = "full_tracking"

    // The name and the properties text of the last repeat-checked event.
    var lastEventName: String? = null
    var lastEventProperties: String? = null
    var isEventTracked = false
    var isFirstEventEnabled = true

    var apiConfig: ApiConfig? = null
        private set
    val userFeatures: UserFeatures? = null
    var renderingMethod: String? = null
        private set
    var isRecordingEnabled = false
        private set
    var isCreatingNewSessionEnabled = false
        private set
    var apiKey: String? = null
        private set

    fun setApiEnabled(api: Boolean) {
        apiConfig = ApiConfig(api)
    }

    fun setRenderingMethod(renderingMethod: String?) {
        this.renderingMethod = renderingMethod
    }

    fun setRecordingEnabled(recordingEnabled: Boolean) {
        isRecordingEnabled = recordingEnabled
    }

    fun setCreatingNewSessionEnabled(creatingNewSessionEnabled: Boolean) {
        isCreatingNewSessionEnabled = creatingNewSessionEnabled
    }

    fun setApiKey(apiKey: String) {
        this.apiKey = apiKey
    }
}
