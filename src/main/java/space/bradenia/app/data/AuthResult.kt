/*
 * Closed result type: Success carries a nullable username and a needsUsername flag, and Failure
 * carries an error string.
 */
package space.bradenia.app.data

sealed class AuthResult {
    data class Success(val username: String?, val needsUsername: Boolean) : AuthResult()
    data class Failure(val error: String) : AuthResult()
}
