/*
 * Records the facade's events, screen names and user properties in the current session, keeps the
 * values of events tracked with one, and holds pending events until they are flushed.
 */
package app.core.control.analytics.event

import android.os.Bundle
import app.core.control.runtime.SessionController
import app.core.control.util.BundleConverter
import org.json.JSONObject

/**
 * Keeps two pieces of per-instance state, eventValues and pendingEvents. Every other call writes
 * straight to the session.
 */
class TrackingHandler {

    private val session: SessionController
        get() = SessionController.getInstance()

    // Values by event name and properties text.
    private val eventValues = mutableMapOf<Pair<String, String?>, String?>()
    /**
     * Insertion-ordered, so flushPendingEvents sends events in the order their names were first
     * set. Setting a name again replaces its properties but keeps its place.
     */
    private val pendingEvents = linkedMapOf<String, JSONObject?>()

    /**
     * A null Bundle becomes null properties, and the entry is then recorded without a "properties"
     * key.
     */
    fun sendEvent(eventName: String, bundle: Bundle?) {
        sendEvent(eventName, BundleConverter.toJson(bundle))
    }

    fun sendEvent(eventName: String, json: JSONObject?) {
        session.record("event", eventName, json)
    }

    fun trackCustomEvent(customEvent: String) {
        session.record("custom_event", customEvent)
    }

    fun trackScreenName(screenName: String) {
        session.record("screen", screenName)
    }

    /**
     * Null properties make the key (eventName, null), which is exactly what
     * getEventValue(eventName) looks up.
     */
    fun trackEventWithValue(eventName: String, propertyValue: String?) {
        trackEventWithValue(eventName, propertyValue, null as JSONObject?)
    }

    fun trackEventWithValue(eventName: String, propertyValue: String?, properties: Bundle?) {
        trackEventWithValue(eventName, propertyValue, BundleConverter.toJson(properties))
    }

    fun trackEventWithValue(eventName: String, propertyValue: String?, properties: JSONObject?) {
        session.record("event", eventName, properties, propertyValue)
        // The key uses the properties' text, so a lookup finds the value only when its properties
        // print to the same text. A later call with the same name and properties overwrites the
        // value.
        eventValues[eventName to properties?.toString()] = propertyValue
    }

    fun getEventValue(eventName: String): String? = getEventValue(eventName, null as JSONObject?)

    fun getEventValue(eventName: String, properties: Bundle?): String? =
        getEventValue(eventName, BundleConverter.toJson(properties))

    /**
     * Gives null when nothing was tracked for that pair, or when the value itself was tracked as
     * null.
     */
    fun getEventValue(eventName: String, properties: JSONObject?): String? = eventValues[eventName to properties?.toString()]

    /**
     * Records nothing; the event waits until flushEvent or flushPendingEvents sends it.
     */
    fun setEvent(eventName: String, properties: JSONObject?) {
        pendingEvents[eventName] = properties
    }

    fun setEvent(eventName: String, properties: Bundle?) {
        setEvent(eventName, BundleConverter.toJson(properties))
    }

    fun flushEvent(eventName: String) {
        // remove returns null both for an unknown name and for stored null properties, so
        // containsKey is what keeps an unknown name from being sent.
        if (pendingEvents.containsKey(eventName)) {
            sendEvent(eventName, pendingEvents.remove(eventName))
        }
    }

    /**
     * Sends every pending event as an "event" entry, then empties the map, so a second call sends
     * nothing.
     */
    fun flushPendingEvents() {
        pendingEvents.forEach { (eventName, properties) -> sendEvent(eventName, properties) }
        pendingEvents.clear()
    }

    /**
     * Merges key by key into the chosen JSONObject: existing keys are overwritten, others kept,
     * and null properties change nothing.
     */
    fun trackUserProperties(properties: JSONObject?, isSystem: Boolean) {
        val target = if (isSystem) session.systemProperties else session.userProperties
        properties?.keys()?.forEach { key -> target.put(key, properties.get(key)) }
    }
}
