/*
 * Holds a created group's id, optional join code and key version, defaulting to 1.
 */
package space.bradenia.app.data

data class CreateGroupResult(
    val groupId: String,
    val joinCode: String? = null,
    val keyVersion: Int = 1
)
