/*
 * The features that the user's plan allows.
 */
package app.core.control.settings

class UserFeatures(val canSwitchRenderingMode: Boolean)
