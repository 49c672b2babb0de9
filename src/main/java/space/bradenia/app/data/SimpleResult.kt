package space.bradenia.app.data

/**
 * Result of calls where only success or failure matters, not a response body.
 */
sealed class SimpleResult {
    object Success : SimpleResult()
    /**
     * error holds a text message, not an exception or status code.
     */
    data class Failure(val error: String) : SimpleResult()
}
