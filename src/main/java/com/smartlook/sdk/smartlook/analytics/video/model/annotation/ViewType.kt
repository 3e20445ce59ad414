/*
 * Marks a String that names a view's type.
 */
package com.smartlook.sdk.smartlook.analytics.video.model.annotation

@Retention(AnnotationRetention.SOURCE)
annotation class ViewType
