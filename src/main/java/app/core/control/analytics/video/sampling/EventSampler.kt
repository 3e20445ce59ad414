/*
 * Keeps the frame rate at which the engine captures the screen.
 */
package app.core.control.analytics.video.sampling

object EventSampler {

    var frameRate: Int? = null
        private set

    fun setSamplingRate(frameRate: Int?) {
        this.frameRate = frameRate
    }
}
