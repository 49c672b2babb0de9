/*
 * Holds a user's name, avatar, display name and a nullable avatar photo URL.
 */
package space.bradenia.app.data

data class DiscoveredUser(
    val username: String,
    val avatar: String,
    val displayName: String,
    val avatarPhotoUrl: String?
)
