/*
 * Whether the API switch is on; when it is, repeat-checked events reach the session.
 */
package app.core.control.settings

class ApiConfig(val api: Boolean)
