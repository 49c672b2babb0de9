/*
 * Stand-in server actions for accounts: captcha, signup by mailed code, login by password or
 * mailed code, choosing the username (with the identity public key and its wrapped backup),
 * whoAmI, logout, and the public-key lookup others need to encrypt to a user.
 */
package stubserver

import org.json.JSONObject

object SessionActions : StubActions {

    private const val CODE_LIFETIME_MS = 10 * 60 * 1000L
    private const val MAX_CODE_ATTEMPTS = 5
    private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
    private val USERNAME = Regex("^[a-z0-9_]{3,20}$")

    private fun normEmail(email: String) = email.trim().lowercase()

    /** The answer login, verifyOtp and signupVerifyCode give. */
    private fun authAnswer(user: StubUser, session: StubSession) = ok(
        "token" to session.token,
        "username" to user.username,
        "email" to user.email,
        "needsUsername" to (user.username == null),
    )

    /** Sends a fresh 6-digit code for [purpose] to [email], replacing an earlier one. */
    private fun mailCode(state: StubState, purpose: String, email: String, signup: JSONObject? = null) {
        val code = state.randomDigits(6)
        state.codes["$purpose:$email"] = OneTimeCode(code, state.now() + CODE_LIFETIME_MS, signup)
        state.sendMail(email, "Your Bradenia $purpose code is $code")
    }

    /**
     * Checks [otp] against the code for [purpose]; null when it matches (the caller then drops it),
     * else the error to answer.
     */
    private fun checkCode(state: StubState, purpose: String, email: String, otp: String, wrong: String): String? {
        val key = "$purpose:$email"
        val code = state.codes[key] ?: return wrong
        if (state.now() > code.expiresAt) {
            state.codes.remove(key)
            return wrong
        }
        if (code.attempts >= MAX_CODE_ATTEMPTS) return "too_many_attempts"
        if (otp.trim() != code.code) {
            code.attempts++
            return wrong
        }
        return null
    }

    override fun register(routes: Routes) {
        routes.open("getCaptcha") { call ->
            val a = call.state.randomInt(10) + 1
            val b = call.state.randomInt(10) + 1
            val token = call.state.randomId()
            call.state.captchas[token] = (a + b).toString() to call.state.now() + CODE_LIFETIME_MS
            ok("question" to "What is $a + $b?", "captchaToken" to token)
        }

        routes.open("signupRequestCode") { call ->
            val state = call.state
            val email = normEmail(call.string("email"))
            // A captcha answers one try only.
            val captcha = state.captchas.remove(call.string("captchaToken"))
            when {
                call.string("name").isBlank() -> fail("missing_name")
                !EMAIL.matches(email) -> fail("invalid_email")
                call.string("password").length < 8 -> fail("weak_password")
                captcha == null || state.now() > captcha.second ||
                    call.string("captchaAnswer").trim() != captcha.first -> fail("captcha_failed")
                state.userByEmail(email) != null -> fail("email_taken")
                else -> {
                    val form = JSONObject()
                        .put("name", call.string("name").trim())
                        .put("country", call.string("country"))
                        .put("passwordHash", state.hashPassword(call.string("password")))
                    mailCode(state, "signup", email, form)
                    ok()
                }
            }
        }

        routes.open("signupVerifyCode") { call ->
            val state = call.state
            val email = normEmail(call.string("email"))
            val deviceId = call.string("deviceId")
            if (deviceId.isBlank()) return@open fail("missing_device_id")
            checkCode(state, "signup", email, call.string("otp"), "invalid_or_expired_code")
                ?.let { return@open fail(it) }
            val form = state.codes.remove("signup:$email")!!.signup!!
            if (state.userByEmail(email) != null) return@open fail("email_taken")
            val user = StubUser(
                id = state.randomId(8),
                email = email,
                passwordHash = form.getString("passwordHash"),
                name = form.getString("name"),
                country = form.optString("country"),
                createdAt = state.now(),
            )
            state.users[user.id] = user
            authAnswer(user, state.newSession(user, deviceId))
        }

        routes.open("requestOtp") { call ->
            val email = normEmail(call.string("email"))
            if (call.state.userByEmail(email) == null) return@open fail("account_not_found")
            mailCode(call.state, "login", email)
            ok()
        }

        routes.open("verifyOtp") { call ->
            val state = call.state
            val email = normEmail(call.string("email"))
            val deviceId = call.string("deviceId")
            if (deviceId.isBlank()) return@open fail("missing_device_id")
            val user = state.userByEmail(email) ?: return@open fail("invalid_or_expired_otp")
            checkCode(state, "login", email, call.string("otp"), "invalid_or_expired_otp")
                ?.let { return@open fail(it) }
            state.codes.remove("login:$email")
            authAnswer(user, state.newSession(user, deviceId))
        }

        routes.open("login") { call ->
            val state = call.state
            val deviceId = call.string("deviceId")
            if (deviceId.isBlank()) return@open fail("missing_device_id")
            val user = state.userByEmail(normEmail(call.string("email")))
            if (user == null || !state.passwordMatches(call.string("password"), user.passwordHash)) {
                return@open fail("invalid_credentials")
            }
            authAnswer(user, state.newSession(user, deviceId))
        }

        routes.signedIn("createUsername") { call, me ->
            val state = call.state
            val username = call.string("username").trim().lowercase()
            val publicKey = try {
                JSONObject(call.string("publicKeyJwk"))
            } catch (e: Exception) {
                null
            }
            when {
                me.username != null -> fail("username_already_set")
                !USERNAME.matches(username) -> fail("invalid_username")
                state.userByUsername(username) != null -> fail("username_taken")
                publicKey == null || listOf("kty", "crv", "x", "y").any { publicKey.optString(it).isBlank() } ->
                    fail("invalid_public_key")
                call.string("wrappedKey").isBlank() -> fail("missing_wrapped_key")
                else -> {
                    me.username = username
                    me.displayName = me.name.ifBlank { username }
                    me.publicKeyJwk = publicKey.toString()
                    me.wrappedKey = call.string("wrappedKey")
                    me.discoverable = call.bool("discoverable")
                    // The account now has its name: the session is issued again and the old token ends.
                    val old = state.sessions.remove(call.token)!!
                    val session = state.newSession(me, old.deviceId)
                    ok("token" to session.token, "username" to username, "displayName" to me.displayName)
                }
            }
        }

        routes.signedIn("whoAmI") { _, me ->
            ok("userId" to me.id, "username" to me.username, "email" to me.email)
        }

        routes.signedIn("logout") { call, _ ->
            call.state.sessions.remove(call.token)
            ok()
        }

        routes.signedIn("getPublicKey") { call, _ ->
            val user = call.state.userByUsername(call.string("username"))
            val key = user?.publicKeyJwk ?: return@signedIn fail("user_not_found")
            ok("username" to user.username, "publicKeyJwk" to key)
        }
    }
}
