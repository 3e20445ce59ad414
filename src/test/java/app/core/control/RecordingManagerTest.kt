/*
 * One test for each job of the facade, with the branches that job rests on, run under Robolectric
 * through UnityRecordingManager and read back from the session, the log and the SDK's settings.
 */
package app.core.control

import android.app.Activity
import android.os.Bundle
import android.view.View
import app.core.control.analytics.video.config.SampleRateConfig
import app.core.control.analytics.video.sampling.EventSampler
import app.core.control.runtime.SdkFlags
import app.core.control.runtime.SessionController
import app.core.control.util.SdkConfig
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/**
 * A shortcut, shared by both test classes, for reading the one process-wide session.
 */
internal val session: SessionController get() = SessionController.getInstance()

/**
 * setup() takes the activity through create, start and resume, so ActivityTracker sees an unpaused
 * activity.
 */
internal fun resumeActivity(): ActivityController<Activity> = Robolectric.buildActivity(Activity::class.java).setup()

/** A facade set up and recording into a new session, with an activity resumed. */
internal fun setUpManager(apiKey: String = "key", frameRate: Int? = null): UnityRecordingManager {
    // A resumed screen comes first, because canRecord in the tests below depends on one.
    resumeActivity()
    // True as the second argument asks for a new session, as newSessionStartsOnlyWhenAskedFor
    // shows, so each call gives a fresh session id.
    return UnityRecordingManager().apply { startWithKey(apiKey, true, frameRate, "native", null) }
}

/** What [block] adds to the session, without the entries that the ANR watchdog may add meanwhile. */
internal fun recorded(type: String? = null, block: () -> Unit): List<JSONObject> {
    // Counting from the current size ignores whatever earlier tests left in the shared session.
    val before = session.records.size
    block()
    // With no type, every entry except "anr" is kept. With a type, only that type is kept; for
    // example, recorded("connection") drops view and event entries.
    return session.records.drop(before).filter { if (type == null) it.getString("type") != "anr" else it.getString("type") == type }
}

internal fun List<JSONObject>.names() = map { it.getString("name") }

@RunWith(RobolectricTestRunner::class)
class RecordingManagerTest {

    /**
     * Only the message text is kept; the level and tag are dropped.
     */
    private val logs = mutableListOf<String>()

    private fun listen(manager: RecordingManager) = manager.setLogListener { _, _, message -> logs.add(message) }

    /**
     * betaConfig is reset first because SdkFlags is process-wide. A "beta_" key is stored without
     * its prefix and selects version 1. A second setupWithActivity with "other" leaves the key at
     * "abc", and a second facade's setup keeps the same device id.
     */
    @Test
    fun setupAppliesBetaKeyOnceAndKeepsDeviceId() {
        SdkFlags.betaConfig = null
        val manager = setUpManager("beta_abc", frameRate = 24)
        assertTrue(manager.ensureSetUp())
        assertEquals("abc", SdkConfig.apiKey)
        assertEquals(1, SdkFlags.betaConfig?.version)
        assertTrue(session.isRecording)

        val deviceId = SdkConfig.deviceIdentificator
        manager.setupWithActivity("other", null, true, null, "native", null)
        assertEquals("abc", SdkConfig.apiKey)
        setUpManager()
        assertEquals(deviceId, SdkConfig.deviceIdentificator)
    }

    @Test
    fun emptyKeyIsLoggedAndLaterCallsAreDropped() {
        val manager = UnityRecordingManager()
        listen(manager)
        manager.startWithKey("", true, null, "native", null)
        assertFalse(manager.ensureSetUp())
        assertTrue(logs.any { "api key cannot be empty" in it })
        assertEquals(emptyList<JSONObject>(), recorded { manager.sendCustomEvent("early") })
        assertTrue(logs.last().contains("setup failed"))
    }

    @Test
    fun logFiltersAndClearLogListener() {
        val manager = UnityRecordingManager()
        listen(manager)
        manager.setLogFilters(listOf(1))
        manager.ensureSetUp()
        assertEquals(0, logs.size)
        manager.setLogFilters(listOf(0))
        manager.ensureSetUp()
        assertEquals(1, logs.size)
        manager.clearLogListener()
        manager.ensureSetUp()
        assertEquals(1, logs.size)
    }

    @Test
    fun customEventsAndScreenNames() {
        val manager = setUpManager()
        val entries = recorded {
            manager.sendEvent("bundle", Bundle().apply { putString("k", "b") })
            manager.sendEvent("json", JSONObject().put("k", "j"))
            manager.sendEvent("text", "{\"k\":\"t\"}")
            manager.sendEvent("unparsed", "not json")
            manager.sendEventWithKeyValue("keyValue", "k", "v")
            manager.sendCustomEvent("custom")
            manager.sendScreenName("menu")
        }
        assertEquals(listOf("bundle", "json", "text", "keyValue", "custom", "menu"), entries.names())
        assertEquals("b", entries[0].getJSONObject("properties").getString("k"))
        assertEquals(listOf("event", "event", "event", "event", "custom_event", "screen"), entries.map { it.getString("type") })
    }

    @Test
    fun eventTrackingMode() {
        val manager = setUpManager()
        listen(manager)
        manager.setEventTrackingMode("sometimes")
        assertEquals("full_tracking", SdkConfig.eventTrackingMode)
        assertTrue(logs.last().contains("Invalid event tracking mode"))
        try {
            manager.setEventTrackingMode("no_tracking")
            assertEquals(emptyList<JSONObject>(), recorded { manager.sendCustomEvent("quiet") })
        } finally {
            manager.setEventTrackingMode("full_tracking")
        }
    }

    @Test
    fun repeatCheckedEventsFollowTheApiSwitch() {
        val manager = setUpManager()
        manager.setApiEnabled(false)
        assertEquals(emptyList<JSONObject>(), recorded { manager.trackEvent("off") })

        manager.setApiEnabled(true)
        val entries = recorded {
            manager.trackEventWithProperties("same", JSONObject().put("k", "v"))
            manager.trackEventWithJson("same", "{\"k\":\"v\"}")
            manager.trackEventWithBundle("same", Bundle().apply { putString("k", "v") })
            manager.trackEvent("plain")
            manager.trackEvent("plain")
        }
        assertEquals(listOf("same", "plain"), entries.names())
        assertEquals("v", entries[0].getJSONObject("properties").getString("k"))
    }

    @Test
    fun eventValuesAreReadBackByNameAndProperties() {
        val manager = setUpManager()
        val entries = recorded {
            manager.trackEventWithValue("level", "1")
            manager.trackEventWithKeyValue("level", "2", "k", "a")
            manager.trackEventWithBundleAndValue("level", "3", Bundle().apply { putString("k", "b") })
            manager.trackEventWithJsonAndValue("level", "4", "{\"k\":\"c\"}")
            manager.trackEventWithPropertiesAndValue("level", "5", JSONObject().put("k", "d"))
        }
        assertEquals(listOf("1", "2", "3", "4", "5"), entries.map { it.getString("value") })
        assertEquals("1", manager.getEventValue("level"))
        assertEquals("2", manager.getEventValue("level", "k", "a"))
        assertEquals("3", manager.getEventValue("level", Bundle().apply { putString("k", "b") }))
        assertEquals("4", manager.getEventValue("level", "{\"k\":\"c\"}"))
        assertEquals("5", manager.getEventValue("level", JSONObject().put("k", "d")))
        assertNull(manager.getEventValue("level", "not json"))
        assertNull(manager.getEventValue("unknown"))
    }

    @Test
    fun userAndSystemProperties() {
        val manager = setUpManager()
        manager.trackUserProperties(JSONObject().put("json", "1"), false)
        manager.trackBundleProperties(Bundle().apply { putString("bundle", "2") }, false)
        manager.trackFlaggedEvent("{\"text\":\"3\"}", false)
        manager.trackFlaggedEvent("not json", false)
        manager.trackKeyValueFlag("system", "4", true)
        assertEquals(listOf("1", "2", "3"), listOf("json", "bundle", "text").map { session.userProperties.getString(it) })
        assertEquals("4", session.systemProperties.getString("system"))
        assertFalse(session.userProperties.has("system"))
    }

    @Test
    fun pendingEventsWaitForFlush() {
        val manager = setUpManager()
        val entries = recorded {
            manager.setEventObject("object", JSONObject().put("k", "o"))
            manager.setEventBundle("bundle", Bundle().apply { putString("k", "b") })
            manager.setEventJson("json", "{\"k\":\"j\"}")
            manager.setEventKeyValue("keyValue", "k", "v")
        }
        assertEquals(emptyList<JSONObject>(), entries)
        assertEquals(listOf("bundle"), recorded { manager.flushEvent("bundle") }.names())
        assertEquals(listOf("object", "json", "keyValue"), recorded { manager.flushPendingEvents() }.names())
        assertEquals(emptyList<JSONObject>(), recorded { manager.flushPendingEvents() })
    }

    @Test
    fun maskingKeepsTheLastDirective() {
        val manager = UnityRecordingManager()
        val activity = resumeActivity().get()
        val (first, second) = List(2) { View(activity) }
        assertEquals("view", recorded { manager.trackViewState("button", "button", "visible") }.single().getString("type"))
        manager.excludeClasses(listOf(String::class.java, Int::class.java))
        manager.includeClasses(listOf(Int::class.java))
        manager.hideViews(listOf(first, second))
        manager.excludeViews(listOf(first))
        manager.includeViews(listOf(second))
        assertEquals(listOf("excluded", "included"), listOf(String::class.java, Int::class.java).map { session.classStates[it] })
        assertEquals(listOf("excluded", "included"), listOf(first, second).map { session.viewStates[it] })
        manager.unmaskViews(listOf(first, second))
        assertEquals(listOf("tracked", "tracked"), listOf(first, second).map { session.viewStates[it] })
    }

    @Test
    fun recordingNeedsSetupAResumedScreenAndAnEnabledSession() {
        SdkConfig.setRecordingEnabled(false)
        session.stopRecording()
        UnityRecordingManager().startRecording()
        assertFalse(session.isRecording)

        val activity = resumeActivity()
        val manager = UnityRecordingManager()
        assertFalse(manager.canRecord())
        manager.startWithKey("key", true, null, "native", null)
        assertTrue(manager.canRecord())
        manager.stopRecording()
        assertFalse(manager.canRecord())
        manager.startRecording()
        activity.pause()
        assertFalse(manager.canRecord())
        activity.resume()
        assertTrue(manager.canRecord())
    }

    @Test
    fun newSessionStartsOnlyWhenAskedFor() {
        setUpManager()
        val sessionId = session.sessionId
        UnityRecordingManager().startWithKey("key", false, null, "native", null)
        assertEquals(sessionId, session.sessionId)
        setUpManager()
        assertNotEquals(sessionId, session.sessionId)
    }

    @Test
    fun renderingMethodAndItsPause() {
        val manager = setUpManager()
        listen(manager)
        manager.setRenderingMethod("wireframe", "blueprint")
        assertEquals("native", SdkConfig.renderingMethod)
        assertTrue(logs.last().contains("Wireframe rendering mode only allowed"))

        manager.startWithoutRendering()
        assertEquals("no_rendering", session.renderingMethod)
        manager.resumeRendering()
        manager.resumeRendering()
        assertEquals("native", session.renderingMethod)

        manager.setRenderingMethod("native", "blueprint")
        assertNull(SdkConfig.renderingMethod)
        assertTrue(logs.last().contains("Invalid combination"))
        manager.setRenderingMethod("no_rendering", null)
        manager.setRenderingMethod("sketch", null)
        assertNull(session.renderingMethod)
        assertTrue(logs.last().contains("invalid rendering method"))
    }

    @Test
    fun sampleRateAndFrameRate() {
        val manager = setUpManager(frameRate = 30)
        manager.setSampleRate(5)
        assertEquals(30, EventSampler.frameRate)
        assertEquals(5, SampleRateConfig.sampleRate)
    }
}
