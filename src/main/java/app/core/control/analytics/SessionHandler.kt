/*
 * Hands the facade's session, view-state and masking calls on to the current session.
 */
package app.core.control.analytics

import android.view.View
import app.core.control.analytics.video.events.RenderingSessionEvent
import app.core.control.analytics.video.events.TrackingModeEvent
import app.core.control.runtime.SessionController
import org.json.JSONObject

/**
 * Each method reads the singleton from SessionController.getInstance() at call time, so the
 * handler holds no state of its own and every call acts on that one session.
 */
class SessionHandler {

    private val session: SessionController
        get() = SessionController.getInstance()

    fun processEvent(event: TrackingModeEvent) {
        session.eventTrackingMode = event.eventTrackingMode
    }

    fun processEvent(event: RenderingSessionEvent) {
        session.renderingMethod = event.renderingMethod
    }

    /**
     * The type and state go into the entry's properties. For example ("button", "button",
     * "visible") gives an entry of type "view", name "button", properties
     * {"type":"button","state":"visible"}.
     */
    fun trackViewState(viewName: String, viewType: String, viewState: String) {
        session.record("view", viewName, JSONObject().put("type", viewType).put("state", viewState))
    }

    /**
     * classStates keeps one string per class, so a later include or exclude for the same class
     * replaces the earlier one.
     */
    fun includeClass(clazz: Class<*>) {
        session.classStates[clazz] = "included"
    }

    fun excludeClass(clazz: Class<*>) {
        session.classStates[clazz] = "excluded"
    }

    /**
     * viewStates is a synchronized WeakHashMap, so a view's directive is held only while the view
     * is reachable elsewhere. The last call for a view wins.
     */
    fun excludeView(view: View) {
        session.viewStates[view] = "excluded"
    }

    fun includeView(view: View) {
        session.viewStates[view] = "included"
    }

    fun hideView(view: View) {
        session.viewStates[view] = "hidden"
    }

    fun trackView(view: View) {
        session.viewStates[view] = "tracked"
    }

    fun isRecording(): Boolean = session.isRecording
}
