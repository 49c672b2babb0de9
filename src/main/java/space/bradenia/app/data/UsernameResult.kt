package space.bradenia.app.data

/** Result of a username operation. */
sealed class UsernameResult {
    /**
     * Carries the username and display name after the operation succeeds.
     */
    data class Success(val username: String, val displayName: String) : UsernameResult()
    data class Failure(val error: String) : UsernameResult()
}
