/*
 * The beta configuration that a "beta_" API key selects.
 */
package app.core.control.settings

class BetaConfig(val version: Int)
