/*
 * The current recording session, process-wide: its id, whether it records, its event tracking mode
 * and rendering method, what it recorded (each entry a JSONObject with "type", "name", and
 * "properties" and "value" when given), its user and system properties and the masking state of
 * views and classes.
 */
package app.core.control.runtime

import android.view.View
import app.core.control.util.SdkConfig
import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class SessionController private constructor() {

    var sessionId: String? = null
        private set
    var isRecording = false
        private set
    var eventTrackingMode = "full_tracking"
    var renderingMethod: String? = null
    val records: MutableList<JSONObject> = CopyOnWriteArrayList()
    val userProperties = JSONObject()
    val systemProperties = JSONObject()

    // The last masking directive given for each view and class.
    val viewStates: MutableMap<View, String> = Collections.synchronizedMap(WeakHashMap())
    val classStates: MutableMap<Class<*>, String> = Collections.synchronizedMap(mutableMapOf())

    fun startRecording() {
        if (!SdkConfig.isRecordingEnabled) {
            return
        }
        if (sessionId == null || SdkConfig.isCreatingNewSessionEnabled) {
            sessionId = UUID.randomUUID().toString()
            records.clear()
        }
        isRecording = true
    }

    fun stopRecording() {
        isRecording = false
    }

    fun record(type: String, name: String, properties: JSONObject? = null, value: String? = null) {
        if (eventTrackingMode == "no_tracking") {
            return
        }
        records.add(JSONObject().put("type", type).put("name", name).putOpt("properties", properties).putOpt("value", value))
    }

    /**
     * Records the last repeat-checked event once, unless it is tracked already.
     */
    fun refreshSession() {
        if (SdkConfig.isEventTracked) {
            return
        }
        val properties = SdkConfig.lastEventProperties?.let { JSONObject(it) }
        record("event", SdkConfig.lastEventName!!, properties)
        SdkConfig.isEventTracked = true
    }

    companion object {

        private val instance = SessionController()

        @JvmStatic
        fun getInstance(): SessionController = instance
    }
}
