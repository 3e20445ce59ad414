/*
 * Marks a String that names a view's state.
 */
package com.smartlook.sdk.smartlook.analytics.video.model.annotation

@Retention(AnnotationRetention.SOURCE)
annotation class ViewState
