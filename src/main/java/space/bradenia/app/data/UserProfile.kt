package space.bradenia.app.data

/**
 * Profile of a user.
 *
 * - [avatarPhotoUrl] is null when no photo is set.
 */
data class UserProfile(
    val username: String,
    val avatar: String,
    val displayName: String,
    val tier: String,
    val discoverable: Boolean,
    val hasKeyBackup: Boolean,
    val avatarPhotoUrl: String?
)
