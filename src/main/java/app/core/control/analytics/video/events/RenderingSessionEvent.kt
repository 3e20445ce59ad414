/*
 * Tells the session its new rendering method (null: none).
 */
package app.core.control.analytics.video.events

class RenderingSessionEvent(val renderingMethod: String?)
