package space.bradenia.app.ui

// Which flow an OTP verify screen completes: login or signup.
enum class OtpPurpose { LOGIN, SIGNUP }
