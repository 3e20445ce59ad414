/*
 * The concrete facade that the game engine's Android bridge creates.
 */
package app.core.control

class UnityRecordingManager : RecordingManager()
