/*
 * Wraps a profile lookup outcome as either a profile or an error message.
 */
package space.bradenia.app.data

sealed class ProfileResult {
    data class Success(val profile: UserProfile) : ProfileResult()
    data class Failure(val error: String) : ProfileResult()
}
