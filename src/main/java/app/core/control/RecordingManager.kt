/*
 * Acts as the facade of a session-recording SDK: it configures the SDK once, then passes event,
 * user-property, view-masking and rendering calls to lazily created handlers. setupWithActivity
 * must run first. It initializes the SDK, stores the device identifier, sets the recording flags
 * and sampling, picks the rendering method, starts the crash, ANR and connection handlers, binds
 * the screen lifecycle and applies the API key, and only then sets isSetUp. Most forwarding
 * methods check ensureSetUp(), which logs and returns false until then, so calls made too early
 * are dropped. Variants that take a JSON string parse it first and silently discard any parse
 * failure. Shared state lives in SdkConfig and in the fields isSetUp, recordingActiveFlag and
 * savedRenderingMethod.
 */
package app.core.control

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import app.core.control.analytics.SessionHandler
import app.core.control.analytics.connection.ConnectionTrackingHandler
import app.core.control.analytics.error.ANRTrackingHandler
import app.core.control.analytics.error.CrashTrackingHandler
import app.core.control.analytics.event.TrackingHandler
import app.core.control.analytics.video.config.SampleRateConfig
import app.core.control.analytics.video.events.RenderingSessionEvent
import app.core.control.analytics.video.events.TrackingModeEvent
import app.core.control.analytics.video.handlers.ScreenLifecycleHandler
import app.core.control.analytics.video.sampling.EventSampler
import app.core.control.runtime.SdkFlags
import app.core.control.runtime.SessionController
import app.core.control.settings.BetaConfig
import app.core.control.util.ActivityTracker
import app.core.control.util.BundleConverter
import app.core.control.util.DeviceInfoProvider
import app.core.control.util.SdkConfig
import app.core.control.util.SdkInitializer
import app.core.control.util.SdkLogger
import com.smartlook.sdk.smartlook.LogListener
import com.smartlook.sdk.smartlook.RenderingMode
import com.smartlook.sdk.smartlook.RenderingModeOption
import com.smartlook.sdk.smartlook.Smartlook
import com.smartlook.sdk.smartlook.analytics.event.annotations.EventTrackingMode
import com.smartlook.sdk.smartlook.analytics.video.model.annotation.ViewState
import com.smartlook.sdk.smartlook.analytics.video.model.annotation.ViewType
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

abstract class RecordingManager {

    @Throws(IOException::class)
    open fun startWithKey(apiKey: String, shouldCreateNewSession: Boolean, frameRate: Int?, @RenderingMode renderingMode: String?, @RenderingModeOption renderingModeOption: String?) {
        // A null activity lets setup fall back to the activity from ActivityTracker;
        // startRecording runs even when setup returns early because of an empty key or an earlier
        // setup.
        setupWithActivity(apiKey, null, shouldCreateNewSession, frameRate, renderingMode, renderingModeOption)
        startRecording()
    }

    @Throws(IOException::class)
    open fun setupWithActivity(apiKey: String, activity: Activity?, shouldCreateNewSession: Boolean, frameRate: Int?, @RenderingMode renderingMode: String?, @RenderingModeOption renderingModeOption: String?) {
        // Setup runs at most once, so a later call with a different key is ignored; an empty key
        // logs and leaves isSetUp false.
        if (isSetUp || !isApiKeyValid(apiKey)) {
            return
        }

        SdkInitializer.initialize()

        SdkConfig.deviceIdentificator = DeviceInfoProvider.getDeviceIdentifier()

        // Recording is enabled when a new session is requested or the platform is non-native; with
        // PLATFORM fixed to "unity" it is always enabled.
        setRecordingConfig(shouldCreateNewSession, isNonNativeFramework())

        EventSampler.setSamplingRate(frameRate)

        // Wireframe requests on this platform return early inside setRenderingMethod, so no
        // rendering method is applied in that case.
        setRenderingMethod(renderingMode, renderingModeOption)

        crashTrackingHandler.initialize()
        anrTrackingHandler.initialize()
        connectionTrackingHandler.initialize()

        // An explicit activity wins over the tracked one; with neither, the lifecycle handler is
        // set up without an activity.
        with(activity ?: ActivityTracker.getActivity()) {
            if (this != null) {
                screenLifecycleHandler.setupWithActivity(this)
            } else {
                screenLifecycleHandler.setup()
            }
        }
        // The key is applied last and may throw IOException; isSetUp then stays false, and a retry
        // repeats all earlier steps.
        applyAPIKey(apiKey)

        // Set only after every step above has completed without throwing, so ensureSetUp reports
        // true only after a full setup.
        isSetUp = true
    }

    fun setLogFilters(logFilters: List<Int>) {
        SdkLogger.setLogFilters(logFilters)
    }

    fun setLogListener(logListener: LogListener?) {
        SdkLogger.setLogListener(logListener)
    }

    fun sendEvent(eventName: String, bundle: Bundle?) {
        if (ensureSetUp()) {
            tracker.sendEvent(eventName, bundle)
        }
    }

    fun sendEvent(eventName: String, json: JSONObject?) {
        if (ensureSetUp()) {
            tracker.sendEvent(eventName, json)
        }
    }

    fun sendEvent(eventName: String, propertiesString: String?) {
        if (ensureSetUp()) {
            try {
                // Any exception from parsing or sending is swallowed, so a string that does not
                // parse drops the event without a log.
                tracker.sendEvent(eventName, JSONObject(propertiesString))
            } catch (ignored: Exception) {
            }
        }
    }

    fun sendCustomEvent(customEvent: String) {
        if (ensureSetUp()) {
            tracker.trackCustomEvent(customEvent)
        }
    }

    fun sendScreenName(screenName: String) {
        if (ensureSetUp()) {
            tracker.trackScreenName(screenName)
        }
    }

    fun setEventTrackingMode(@EventTrackingMode eventTrackingMode: String) {

        // Only these three literal modes are accepted; any other value is logged and leaves
        // SdkConfig unchanged.
        when (eventTrackingMode) {
            "full_tracking", "ignore_user_interaction", "no_tracking" -> {
                SdkConfig.eventTrackingMode = eventTrackingMode
                // The session handler is notified so that the session it manages receives the new
                // mode.
                sessionHandler.processEvent(TrackingModeEvent(eventTrackingMode))
            }
            else -> SdkLogger.log(0, CLASS_TAG, "Invalid event tracking mode: $eventTrackingMode!")
        }
    }

    fun setSampleRate(sampleRate: Int) {
        // Needs no setup; the rate goes straight to SampleRateConfig.
        SampleRateConfig.update(sampleRate)
    }

    fun setApiEnabled(apiEnabled: Boolean) {
        if (ensureSetUp()) {
            SdkConfig.setApiEnabled(apiEnabled)
        }
    }

    fun setRecordingActive(recordingActive: Boolean) {
        // Only this in-memory flag is written, not the recording setting that setup stores in
        // SdkConfig.
        this.recordingActiveFlag = recordingActive
    }

    fun isRecordingActive(): Boolean = recordingActiveFlag

    fun setRecordingFlag(recordingActive: Boolean) {
        // Writes the same field as setRecordingActive, so the two setter and getter pairs are
        // interchangeable.
        this.recordingActiveFlag = recordingActive
    }

    fun isRecordingFlagSet(): Boolean = recordingActiveFlag

    fun trackEventWithValue(eventName: String, propertyValue: String?) {
        if (ensureSetUp()) {
            tracker.trackEventWithValue(eventName, propertyValue)
        }
    }

    fun trackEventWithBundle(eventName: String, properties: Bundle?) {
        // The Bundle becomes JSON first, so it goes through the same repeat check as JSON
        // properties.
        trackEventWithProperties(eventName, BundleConverter.toJson(properties))
    }

    fun trackEventWithProperties(eventName: String, properties: JSONObject?) {
        // Compares this call with the last one stored in SdkConfig. Example: trackEvent("a")
        // twice. On the first call the stored name is null, so the result is true. On the second
        // call the names match and both properties are null, so the result is false.
        val shouldTrackEvent = needsTrackingUpdate(eventName, properties, SdkConfig.lastEventName, SdkConfig.lastEventProperties)

        // The baseline is updated before the setup check, so calls made before setup still change
        // what later calls are compared against.
        SdkConfig.lastEventName = eventName
        SdkConfig.lastEventProperties = properties?.toString()
        if (eventName.isNotEmpty() && ensureSetUp()) {
            val apiConfig = SdkConfig.apiConfig
            // When the API config is on, only the session refresh runs and the method returns
            // before the fallback below.
            if (apiConfig != null && apiConfig.api) {
                if (shouldTrackEvent) SdkConfig.isEventTracked = false
                SessionController.getInstance().refreshSession()
                return
            }
        }
        // Reached when the name is empty, setup is missing or the API config is off; the tracked
        // flag is cleared on a change or when the first event is disabled.
        if (shouldTrackEvent || !SdkConfig.isFirstEventEnabled) {
            SdkConfig.isEventTracked = false
        }
    }

    fun trackEventWithJson(eventName: String, propertiesString: String?) {
        if (ensureSetUp()) {
            try {
                trackEventWithProperties(eventName, JSONObject(propertiesString))
            } catch (ignored: Exception) {
            }
        }
    }

    fun trackEventWithPropertiesAndValue(eventName: String, propertyValue: String?, properties: JSONObject?) {
        if (ensureSetUp()) {
            tracker.trackEventWithValue(eventName, propertyValue, properties)
        }
    }

    fun trackEventWithBundleAndValue(eventName: String, propertyValue: String?, properties: Bundle?) {
        if (ensureSetUp()) {
            tracker.trackEventWithValue(eventName, propertyValue, properties)
        }
    }

    fun trackEvent(eventName: String) {
        // Empty names are ignored completely, so the stored baseline is not touched.
        if (eventName.isNotEmpty()) {
            trackEventWithProperties(eventName, null)
        }
    }

    fun trackEventWithJsonAndValue(eventName: String, propertyValue: String?, propertiesString: String?) {
        if (ensureSetUp()) {
            try {
                tracker.trackEventWithValue(eventName, propertyValue, JSONObject(propertiesString))
            } catch (ignored: Exception) {
            }
        }
    }

    @Throws(JSONException::class)
    fun trackEventWithKeyValue(eventName: String, propertyValue: String?, key: String, value: String) {
        if (ensureSetUp()) {
            tracker.trackEventWithValue(eventName, propertyValue, JSONObject().apply {
                put(key, value)
            })
        }
    }

    @Throws(JSONException::class)
    fun trackKeyValueFlag(key: String, value: String, isSystem: Boolean) {
        if (ensureSetUp()) {
            tracker.trackUserProperties(JSONObject().apply {
                put(key, value)
            }, isSystem)
        }
    }

    fun trackFlaggedEvent(flaggedEvent: String?, isSystem: Boolean) {
        if (ensureSetUp()) {
            try {
                // The string must parse to a JSON object of user properties; failures are
                // swallowed.
                tracker.trackUserProperties(JSONObject(flaggedEvent), isSystem)
            } catch (ignored: Exception) {
            }
        }
    }

    @Throws(JSONException::class)
    fun trackUserProperties(properties: JSONObject?, isSystem: Boolean) {
        if (ensureSetUp()) {
            tracker.trackUserProperties(properties, isSystem)
        }
    }

    @Throws(JSONException::class)
    fun trackBundleProperties(properties: Bundle?, isSystem: Boolean) {
        if (ensureSetUp()) {
            tracker.trackUserProperties(BundleConverter.toJson(properties), isSystem)
        }
    }

    fun getEventValue(eventName: String): String? {
        // Returns null both when setup is missing and when the tracker has no value, so callers
        // cannot tell the two apart.
        return if (ensureSetUp()) tracker.getEventValue(eventName) else null
    }

    fun getEventValue(eventName: String, properties: Bundle?): String? {
        return if (ensureSetUp()) tracker.getEventValue(eventName, properties) else null
    }

    fun getEventValue(eventName: String, properties: JSONObject?): String? {
        if (ensureSetUp()) {
            return tracker.getEventValue(eventName, properties)
        }
        return null
    }

    @Throws(JSONException::class)
    fun getEventValue(eventName: String, propertyKey: String, propertyValue: String): String? {
        if (ensureSetUp()) {
            return tracker.getEventValue(eventName, JSONObject().apply {
                put(propertyKey, propertyValue)
            })
        }
        return null
    }

    fun getEventValue(eventName: String, jsonPropertiesString: String?): String? {
        if (ensureSetUp()) {
            try {
                // Unparseable property strings also yield null, indistinguishable from a missing
                // value.
                return tracker.getEventValue(eventName, JSONObject(jsonPropertiesString))
            } catch (ignore: Exception) {
            }
        }
        return null
    }

    fun setEventObject(eventName: String, propertyValues: JSONObject?) {
        if (ensureSetUp()) {
            tracker.setEvent(eventName, propertyValues)
        }
    }

    fun setEventBundle(eventName: String, propertyValues: Bundle?) {
        if (ensureSetUp()) {
            tracker.setEvent(eventName, propertyValues)
        }
    }

    fun setEventJson(eventName: String, propertiesString: String?) {
        if (ensureSetUp()) {
            try {
                tracker.setEvent(eventName, JSONObject(propertiesString))
            } catch (ignored: Exception) {
            }
        }
    }

    @Throws(JSONException::class)
    fun setEventKeyValue(eventName: String, key: String, value: String) {
        if (ensureSetUp()) {
            tracker.setEvent(eventName, JSONObject().apply {
                put(key, value)
            })
        }
    }

    @Throws(JSONException::class)
    fun sendEventWithKeyValue(eventName: String, key: String, value: String) {
        // Builds a one-property object; the setup check happens inside sendEvent.
        sendEvent(eventName, JSONObject().apply {
            put(key, value)
        })
    }

    fun flushEvent(eventName: String) {
        if (ensureSetUp()) {
            tracker.flushEvent(eventName)
        }
    }

    fun flushPendingEvents() {
        if (ensureSetUp()) {
            tracker.flushPendingEvents()
        }
    }

    fun trackViewState(viewName: String, @ViewType viewType: String, @ViewState viewState: String) {
        // The view and class masking calls below do not check setup and go directly to the session
        // handler.
        sessionHandler.trackViewState(viewName, viewType, viewState)
    }

    fun includeClass(clazz: Class<*>) {
        sessionHandler.includeClass(clazz)
    }

    fun excludeClass(clazz: Class<*>) {
        sessionHandler.excludeClass(clazz)
    }

    fun includeClasses(classes: List<Class<*>>) {
        // Classes are passed on one at a time in list order; an empty list does nothing.
        classes.forEach { clazz ->
            includeClass(clazz)
        }
    }

    fun excludeClasses(classes: List<Class<*>>) {
        classes.forEach { clazz ->
            excludeClass(clazz)
        }
    }

    fun excludeView(view: View) {
        sessionHandler.excludeView(view)
    }

    fun includeView(view: View) {
        sessionHandler.includeView(view)
    }

    fun hideView(view: View) {
        sessionHandler.hideView(view)
    }

    fun excludeViews(views: List<View>) {
        views.forEach { view ->
            excludeView(view)
        }
    }

    fun includeViews(views: List<View>) {
        views.forEach { view ->
            includeView(view)
        }
    }

    fun hideViews(views: List<View>) {
        views.forEach { view ->
            hideView(view)
        }
    }

    fun trackView(view: View) {
        sessionHandler.trackView(view)
    }

    fun unmaskViews(views: List<View>) {
        // Each view is passed to trackView, the same path as tracking a single view.
        views.forEach { view ->
            trackView(view)
        }
    }

    fun canRecord(): Boolean {
        // All three must hold: setup done, screen resumed and the session handler currently
        // recording.
        return isSetUp && screenLifecycleHandler.isResumed().get() && sessionHandler.isRecording()
    }

    fun startRecording() {
        // Delegates to the static Smartlook API and does not check setup here.
        Smartlook.startRecording()
    }

    fun startWithoutRendering() {
        // Remembers the current method so resumeRendering can restore it; a second call before
        // resuming saves "no_rendering" itself.
        savedRenderingMethod = SdkConfig.renderingMethod
        setRenderingMethodInternal("no_rendering")
    }

    fun resumeRendering() {
        // Does nothing when nothing was saved; the saved value is cleared either way so that one
        // save restores once.
        savedRenderingMethod?.let {
            setRenderingMethodInternal(it)
        }

        savedRenderingMethod = null
    }

    fun stopRecording() {
        Smartlook.stopRecording()
    }

    fun clearLogListener() {
        SdkLogger.setLogListener(null)
    }

    // No-op.
    fun setFrameRate(frameRate: Int) {
    }

    /**
     * Written only by the explicit setters and never by setup.
     */
    private var recordingActiveFlag = false

    /**
     * Non-null only between startWithoutRendering, or setSavedRenderingMethod, and the next
     * resumeRendering.
     */
    private var savedRenderingMethod: String? = null

    private var isSetUp = false

    /**
     * The handlers are built on first use, so a view call before setup already creates
     * sessionHandler.
     */
    private val crashTrackingHandler by lazy { CrashTrackingHandler() }
    private val anrTrackingHandler by lazy { ANRTrackingHandler() }
    private val connectionTrackingHandler by lazy { ConnectionTrackingHandler() }
    private val screenLifecycleHandler by lazy { ScreenLifecycleHandler() }
    private val tracker by lazy { TrackingHandler() }
    private val sessionHandler by lazy { SessionHandler() }

    fun isApiKeyValid(apiKey: String?): Boolean {
        // TextUtils.isEmpty treats null and "" as empty; a key of only spaces passes.
        return if (TextUtils.isEmpty(apiKey)) {
            SdkLogger.log(0, CLASS_TAG, "Smartlook api key cannot be empty!")
            false
        } else {
            true
        }
    }

    // True on the game engine and cross-platform integrations; PLATFORM is fixed at build time.
    private fun isNonNativeFramework(): Boolean {
        // PLATFORM is the constant "unity", so this always returns true in this class.
        return PLATFORM == "unreal" || PLATFORM == "unity" || PLATFORM == "unityLite" ||
                PLATFORM == "cocos" || PLATFORM == "flutter"
    }

    // Helper for recording config
    private fun setRecordingConfig(shouldCreateNewSession: Boolean, isFrameworkRecording: Boolean) {
        // Both values are written to SdkConfig, which setupWithActivity calls before the handlers
        // start.
        SdkConfig.setCreatingNewSessionEnabled(shouldCreateNewSession)
        SdkConfig.setRecordingEnabled(isFrameworkRecording || shouldCreateNewSession)
    }

    fun ensureSetUp(): Boolean {
        if (!isSetUp) {
            // Logs on every failed check, so each dropped call before setup leaves one log line.
            SdkLogger.log(0, CLASS_TAG, "Smartlook setup failed! Did you call setup() with correct Smartlook api key? ")
        }

        return isSetUp
    }

    // Set rendering method
    fun setRenderingMethod(@RenderingMode renderingMode: String?, @RenderingModeOption renderingModeOption: String?) {
        // With PLATFORM set to "unity", every wireframe request is rejected here before the
        // user-feature check.
        if (renderingMode == "wireframe" &&
                PLATFORM != "nativeapp" &&
                PLATFORM != "react" &&
                PLATFORM != "reactLite") {
            SdkLogger.log(0, CLASS_TAG, "setRenderingMethod(): Wireframe rendering mode only allowed on Native and React!")
            return
        }

        // When userFeatures is null the comparison with false fails, so this check is skipped.
        if (SdkConfig.userFeatures?.canSwitchRenderingMode == false &&
                renderingMode == "wireframe") {
            SdkLogger.log(0, CLASS_TAG, "setRenderingMethod(): Only POWER users can change rendering mode!")
            return
        }

        // Maps mode and option to one method name, for example ("wireframe", "blueprint") gives
        // "blueprint" and ("native", "blueprint") gives null.
        val renderingMethod: String? = when (renderingMode) {
            "wireframe" -> {
                when (renderingModeOption) {
                    null, "wireframe" -> "wireframe"

                    "blueprint" -> "blueprint"

                    "icon_blueprint" -> "icon_blueprint"

                    else -> {
                        SdkLogger.log(0, CLASS_TAG, "setRenderingMethod(): You have entered invalid rendering method!")
                        null
                    }
                }
            }
            "native" -> {
                if (renderingModeOption == null) {
                    "native"
                } else {
                    SdkLogger.log(0, CLASS_TAG, "setRenderingMethod(): Invalid combination of renderingMode and renderingModeOption!")
                    null
                }
            }
            "no_rendering" -> {
                if (renderingModeOption == null) {
                    "no_rendering"
                } else {
                    SdkLogger.log(0, CLASS_TAG, "setRenderingMethod(): Invalid combination of renderingMode and renderingModeOption!")
                    null
                }
            }
            else -> {
                SdkLogger.log(0, CLASS_TAG, "setRenderingMethod(): You have entered invalid rendering method!")
                null
            }
        }

        // Invalid combinations are still forwarded as null, replacing the previous method rather
        // than keeping it.
        setRenderingMethodInternal(renderingMethod)
    }

    @Throws(IOException::class)
    private fun applyAPIKey(apiKey: String) {
        // A prefixed key turns on the beta config; replace removes every occurrence, so "beta_x"
        // becomes "x".
        if (apiKey.startsWith(BETA_PREFIX)) {
            SdkFlags.betaConfig = BetaConfig(1)
            SdkConfig.setApiKey(apiKey.replace(BETA_PREFIX, ""))
        } else {
            SdkConfig.setApiKey(apiKey)
        }
    }

    fun getSavedRenderingMethod(): String? = savedRenderingMethod

    fun setSavedRenderingMethod(renderingMethod: String?) {
        savedRenderingMethod = renderingMethod
    }

    fun hasSavedRenderingMethod(): Boolean {
        return savedRenderingMethod != null
    }

    /**
     * Returns true unless both the name and the properties text match the last stored call.
     */
    private fun needsTrackingUpdate(eventName: String,
                                    eventProperties: JSONObject?,
                                    lastEventName: String?,
                                    lastEventProperties: String?): Boolean {
        return lastEventName == null || lastEventName != eventName ||
                (eventProperties != null && (lastEventProperties == null || lastEventProperties != eventProperties.toString())) ||
                eventProperties == null && lastEventProperties != null
    }

    private fun setRenderingMethodInternal(method: String?) {
        SdkConfig.setRenderingMethod(method)
        // The event reads back SdkConfig.renderingMethod, so it carries whatever SdkConfig
        // actually stored for the given value.
        sessionHandler.processEvent(RenderingSessionEvent(SdkConfig.renderingMethod))
    }

    fun setSetUpInternal(value: Boolean) {
        // Changes the flag without running any setup step, so later forwarding calls proceed even
        // though setup never ran.
        isSetUp = value
    }

    fun isSetUpInternal(): Boolean = isSetUp

    companion object {

        /**
         * Stripped from the key before it is stored; its presence selects BetaConfig(1).
         */
        private const val BETA_PREFIX = "beta_"

        private const val CLASS_TAG = "Smartlook"

        /**
         * Drives the platform checks in isNonNativeFramework and setRenderingMethod.
         */
        private const val PLATFORM = "unity"

        // No-op.
        @JvmStatic
        fun prepare() {
        }
    }
}
