/*
 * Keeps whether an activity of the application is resumed, from the application's lifecycle
 * callbacks and, at setup, from the activity that ActivityTracker finds.
 */
package app.core.control.analytics.video.handlers

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.core.control.util.ActivityTracker
import app.core.control.util.SdkInitializer
import java.util.concurrent.atomic.AtomicBoolean

class ScreenLifecycleHandler {

    /**
     * An AtomicBoolean can be set by the callbacks and read from any thread without locking.
     */
    private val resumed = AtomicBoolean(false)

    /**
     * Returns the live AtomicBoolean itself, so callers see later changes rather than a snapshot.
     */
    fun isResumed(): AtomicBoolean = resumed

    /**
     * Only the activity's application is used. The starting value still comes from
     * ActivityTracker, not from this activity.
     */
    fun setupWithActivity(activity: Activity) {
        register(activity.application)
    }

    /**
     * Does nothing when SdkInitializer has not found an Application.
     */
    fun setup() {
        SdkInitializer.application?.let { register(it) }
    }

    private fun register(application: Application) {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            // The flag follows the last resume or pause of any activity in the application.
            override fun onActivityResumed(activity: Activity) = resumed.set(true)
            override fun onActivityPaused(activity: Activity) = resumed.set(false)
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        // Callbacks only report later changes, so the starting value comes from whether
        // ActivityTracker finds an unpaused activity right now.
        resumed.set(ActivityTracker.getActivity() != null)
    }
}
