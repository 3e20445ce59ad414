/*
 * Marks a String that names a rendering mode option.
 */
package com.smartlook.sdk.smartlook

@Retention(AnnotationRetention.SOURCE)
annotation class RenderingModeOption
