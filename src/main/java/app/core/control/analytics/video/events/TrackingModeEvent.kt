/*
 * Tells the session its new event tracking mode.
 */
package app.core.control.analytics.video.events

class TrackingModeEvent(val eventTrackingMode: String)
