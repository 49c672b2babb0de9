package space.bradenia.app.data

/**
 * One row of the group list; role is "admin" or "member".
 */
data class GroupSummary(
    val groupId: String,
    val name: String,
    val description: String,
    val role: String,
    val memberCount: Int,
    val groupPhotoUrl: String?
)
