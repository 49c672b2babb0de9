/*
 * The outcome of a captcha request: either a challenge or an error message.
 */
package space.bradenia.app.data

sealed class CaptchaResult {
    data class Success(val challenge: CaptchaChallenge) : CaptchaResult()
    data class Failure(val error: String) : CaptchaResult()
}
