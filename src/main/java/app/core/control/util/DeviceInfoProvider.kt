/*
 * Gives the device a random identifier, made once and kept in the application's preferences.
 */
package app.core.control.util

import android.content.Context
import java.util.UUID

object DeviceInfoProvider {

    private const val PREFERENCES_NAME = "recording_sdk"
    private const val DEVICE_ID_KEY = "device_id"

    fun getDeviceIdentifier(): String {
        val preferences = SdkInitializer.application?.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            ?: return UUID.randomUUID().toString()
        return preferences.getString(DEVICE_ID_KEY, null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString(DEVICE_ID_KEY, it).apply() }
    }
}
