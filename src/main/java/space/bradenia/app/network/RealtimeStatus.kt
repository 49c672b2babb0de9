/*
 * Sealed set of realtime connection states; only Failed carries data, a reason string.
 */
package space.bradenia.app.network

/** Realtime connection state. */
sealed class RealtimeStatus {
    object Connecting : RealtimeStatus()
    object Connected : RealtimeStatus()
    object Polling : RealtimeStatus()
    data class Failed(val reason: String) : RealtimeStatus()
}
