/*
 * The example: does the game engine bridge's part under Robolectric and prints what the session
 * recorded. Run it with `mvn -q test -Dtest=BridgeExample`.
 */
package app.core.control.example

import android.app.Activity
import android.view.View
import app.core.control.UnityRecordingManager
import app.core.control.runtime.SessionController
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BridgeExample {

    @Test
    fun run() {
        // setup() drives the activity through its creation lifecycle so that the View built below
        // has a real Context behind it.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        val manager = UnityRecordingManager()
        manager.setLogListener { level, tag, message -> println("log $level $tag: $message") }
        // The arguments are passed exactly as the manager's startWithKey signature takes them; the
        // calls below come after it.
        manager.startWithKey("example-key", true, 30, "native", null)

        // The same event call is made with a JSONObject here and with a raw JSON string on the
        // next line.
        manager.sendEvent("level_started", JSONObject().put("level", 1))
        manager.sendEvent("item_bought", "{\"item\":\"sword\",\"price\":120}")
        manager.trackEventWithValue("score", "4200")
        println("value of score: ${manager.getEventValue("score")}")
        manager.trackUserProperties(JSONObject().put("nickname", "player1"), false)
        // The view is never attached to a layout; it only serves as the key that viewStates is
        // looked up with.
        val passwordField = View(activity)
        manager.excludeView(passwordField)

        // Results are read from the shared SessionController instance rather than from the
        // manager.
        val session = SessionController.getInstance()
        println("canRecord: ${manager.canRecord()}")
        println("session ${session.sessionId}, recording: ${session.isRecording}")
        session.records.forEach { println("recorded: $it") }
        println("user properties: ${session.userProperties}")
        println("excluded view: ${session.viewStates[passwordField]}")
    }
}
