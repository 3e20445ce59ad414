/*
 * Marks a String that names an event tracking mode.
 */
package com.smartlook.sdk.smartlook.analytics.event.annotations

@Retention(AnnotationRetention.SOURCE)
annotation class EventTrackingMode
