/*
 * Process-wide flags that the API key selects.
 */
package app.core.control.runtime

import app.core.control.settings.BetaConfig

object SdkFlags {
    var betaConfig: BetaConfig? = null
}
