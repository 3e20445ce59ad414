/*
 * Keeps the sample rate of the engine's screen capture.
 */
package app.core.control.analytics.video.config

object SampleRateConfig {

    var sampleRate: Int? = null
        private set

    fun update(sampleRate: Int) {
        this.sampleRate = sampleRate
    }
}
