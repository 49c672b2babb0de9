/*
 * Describes one device session, with first and last seen times kept as strings.
 */
package space.bradenia.app.data

data class DeviceInfo(
    val deviceId: String,
    val label: String,
    val userAgent: String,
    val firstSeen: String,
    val lastSeen: String,
    val isActiveSession: Boolean
)
