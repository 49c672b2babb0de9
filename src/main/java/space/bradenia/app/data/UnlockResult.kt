/*
 * Sealed outcome of an unlock, either success or failure with an error string.
 */
package space.bradenia.app.data

sealed class UnlockResult {
    object Success : UnlockResult()
    data class Failure(val error: String) : UnlockResult()
}
