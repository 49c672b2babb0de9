/*
 * Pairs a captcha question with the token that goes with it.
 */
package space.bradenia.app.data

data class CaptchaChallenge(
    val question: String,
    val captchaToken: String,
)
