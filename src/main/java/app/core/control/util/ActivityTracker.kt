/*
 * Finds the activity that is resumed now in the ActivityThread's activity records.
 */
package app.core.control.util

import android.app.Activity

object ActivityTracker {

    /**
     * Reads ActivityThread's private activity map by reflection and returns the activity of the
     * first record whose paused field is false. Returns null when there is no current
     * ActivityThread or every record is paused. Reflection lookups that fail throw.
     */
    fun getActivity(): Activity? {
        val activityThreadClass = Class.forName("android.app.ActivityThread")
        val activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null) ?: return null
        val records = activityThreadClass.getDeclaredField("mActivities")
            .apply { isAccessible = true }
            .get(activityThread) as Map<*, *>
        // When more than one record is unpaused, the map's iteration order decides which activity
        // is returned.
        for (record in records.values) {
            val recordClass = record!!.javaClass
            val paused = recordClass.getDeclaredField("paused").apply { isAccessible = true }.getBoolean(record)
            if (!paused) {
                return recordClass.getDeclaredField("activity").apply { isAccessible = true }.get(record) as Activity?
            }
        }
        return null
    }
}
