/*
 * Marks a String that names a rendering mode.
 */
package com.smartlook.sdk.smartlook

@Retention(AnnotationRetention.SOURCE)
annotation class RenderingMode
