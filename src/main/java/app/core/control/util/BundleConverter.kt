/*
 * Turns a Bundle into a JSONObject with the same keys and values.
 */
package app.core.control.util

import android.os.Bundle
import org.json.JSONObject

object BundleConverter {

    @Suppress("DEPRECATION")
    fun toJson(bundle: Bundle?): JSONObject? {
        return bundle?.let {
            JSONObject().apply {
                it.keySet().forEach { key -> put(key, JSONObject.wrap(it.get(key))) }
            }
        }
    }
}
