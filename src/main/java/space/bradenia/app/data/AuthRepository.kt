package space.bradenia.app.data

import android.content.Context
import android.os.Build
import org.json.JSONObject
import space.bradenia.app.crypto.BradeniaCrypto
import space.bradenia.app.crypto.IdentityKeyStore
import space.bradenia.app.data.local.AppDatabase
import space.bradenia.app.network.ApiClient
import space.bradenia.app.network.RealtimeManager
import space.bradenia.app.notifications.FcmTokenSync
import space.bradenia.app.robot.PrabhV1Robot

object AuthRepository {

    suspend fun login(context: Context, email: String, password: String): AuthResult {
        val deviceId = SessionManager.getOrCreateDeviceId(context)
        // The email is trimmed and lowercased both for the request and for the session fallback,
        // so the same address typed differently maps to one account.
        val emailNorm = email.trim().lowercase()

        val response = ApiClient.call("login", mapOf(
            "email"    to emailNorm,
            "password" to password,
            "deviceId" to deviceId
        ))

        // On a successful login, forget the locally recorded FCM token so
        // the next syncIfNeeded() registers it again.
        if (response.optBoolean("ok", false)) {
            // Failure to clear the record is swallowed so a working login is never turned into an
            // error; the forced sync in registerThisDevice still runs.
            try {
                context.getSharedPreferences("bradenia_fcm_sync", Context.MODE_PRIVATE)
                    .edit()
                    .remove("last_registered_fcm_token")
                    .apply()
            } catch (_: Exception) { /* non-fatal */ }
        }

        return finishAuth(context, response, emailNorm)
    }

    // ---- Login OTPs ----

    suspend fun requestLoginOtp(email: String): SimpleResult {
        val response = ApiClient.call("requestOtp", mapOf(
            "email" to email.trim().lowercase()
        ))
        return if (response.optBoolean("ok", false)) SimpleResult.Success
        else SimpleResult.Failure(response.optString("error", "unknown_error"))
    }

    suspend fun verifyLoginOtp(context: Context, email: String, otp: String): AuthResult {
        val deviceId = SessionManager.getOrCreateDeviceId(context)
        val emailNorm = email.trim().lowercase()

        val response = ApiClient.call("verifyOtp", mapOf(
            "email"    to emailNorm,
            "otp"      to otp.trim(),
            "deviceId" to deviceId
        ))

        // Same as login above.
        if (response.optBoolean("ok", false)) {
            try {
                context.getSharedPreferences("bradenia_fcm_sync", Context.MODE_PRIVATE)
                    .edit()
                    .remove("last_registered_fcm_token")
                    .apply()
            } catch (_: Exception) { /* non-fatal */ }
        }

        return finishAuth(context, response, emailNorm)
    }

    // ---- Signup ----

    suspend fun getCaptcha(): CaptchaResult {
        val response = ApiClient.call("getCaptcha")
        return if (response.optBoolean("ok", false)) {
            CaptchaResult.Success(CaptchaChallenge(
                question     = response.getString("question"),
                captchaToken = response.getString("captchaToken")
            ))
        } else {
            CaptchaResult.Failure(response.optString("error", "unknown_error"))
        }
    }

    suspend fun signupRequestCode(
        name: String,
        email: String,
        password: String,
        country: String,
        captchaToken: String,
        captchaAnswer: String
    ): SimpleResult {
        val response = ApiClient.call("signupRequestCode", mapOf(
            "name"          to name,
            "email"         to email,
            "password"      to password,
            "country"       to country,
            "captchaToken"  to captchaToken,
            "captchaAnswer" to captchaAnswer
        ))
        return if (response.optBoolean("ok", false)) SimpleResult.Success
        else SimpleResult.Failure(response.optString("error", "unknown_error"))
    }

    suspend fun signupVerifyCode(
        context: Context,
        email: String,
        otp: String
    ): AuthResult {
        val deviceId = SessionManager.getOrCreateDeviceId(context)
        // Unlike login, email and otp are sent as typed here, without trimming or lowercasing.
        val response = ApiClient.call("signupVerifyCode", mapOf(
            "email"    to email,
            "otp"      to otp,
            "deviceId" to deviceId
        ))
        return finishAuth(context, response, email)
    }

    // ---- Username + crypto setup ----

    /**
     * Creates the encryption keypair (if missing), wraps it with the backup
     * passphrase, and registers the username on the server. On success
     * returns the final username and display name.
     */
    suspend fun createUsername(
        context: Context,
        username: String,
        discoverable: Boolean,
        backupPassphrase: String
    ): UsernameResult {
        val token = SessionManager.getToken(context)
            ?: return UsernameResult.Failure("not_logged_in")

        // Make sure we have a local keypair before any encryption.
        val keyPair = BradeniaCrypto.ensureIdentityKeyPair()
        // Only the public half goes to the server in the clear; the private key leaves the device
        // only inside the passphrase-wrapped backup below.
        val publicJwk = JSONObject(BradeniaCrypto.publicKeyToJwk(keyPair.public)).toString()

        // Wrap the full keypair JWK with the backup passphrase.
        val fullJwk = BradeniaCrypto.identityKeyPairToJwk(keyPair)
        // The wrap happens before the network call, so a wrap failure throws out of this function
        // and no username is registered.
        val wrappedKey = KeyBackupRepository.wrap(backupPassphrase, fullJwk)

        val response = ApiClient.call("createUsername", mapOf(
            "username"     to username,
            "publicKeyJwk" to publicJwk,
            "wrappedKey"   to wrappedKey,
            "discoverable" to discoverable
        ), token)

        // On failure the keypair created above stays in local storage, so a retry with another
        // username reuses the same identity key.
        return if (response.optBoolean("ok", false)) {
            // The server issues a fresh token here; every later call in this branch must use
            // newToken, not the token read at the start.
            val newToken = response.getString("token")
            val finalUsername = response.getString("username")
            val displayName = response.optString("displayName", finalUsername)
            // Persist the new session token.
            SessionManager.saveSession(context,
                token = newToken,
                username = finalUsername,
                email = SessionManager.getEmail(context) ?: ""
            )
            // Default retention preference: don't retain.
            ApiClient.call("setRetentionPreference", mapOf("retain" to false), newToken)
            // Register this device with the new token.
            registerThisDevice(context, newToken)
            UsernameResult.Success(finalUsername, displayName)
        } else {
            UsernameResult.Failure(response.optString("error", "unknown_error"))
        }
    }

    // ---- Unlock with backup passphrase ----

    /**
     * After a successful login, the device's identity key may not be present
     * (different device, wiped storage, etc.). Download the wrapped backup
     * from the server and decrypt locally with the user's passphrase.
     */
    suspend fun unlockWithBackupPassphrase(
        context: Context,
        passphrase: String
    ): UnlockResult {
        val token = SessionManager.getToken(context)
            ?: return UnlockResult.Failure("not_logged_in")

        val response = ApiClient.call("getKeyBackup", emptyMap(), token)
        if (!response.optBoolean("ok", false)) {
            return UnlockResult.Failure(response.optString("error", "unknown_error"))
        }
        // A missing wrappedKey and an empty one are treated alike and reported as no_backup, not
        // as an error.
        val wrapped = response.optString("wrappedKey", "")
        if (wrapped.isEmpty()) return UnlockResult.Failure("no_backup")

        // The keypair is persisted only after unwrap and parsing both succeed, so a wrong
        // passphrase leaves local key storage untouched.
        return try {
            val jwkJson = KeyBackupRepository.unwrap(passphrase, wrapped)
            val keyPair = BradeniaCrypto.jwkToKeyPair(jwkJson)
            BradeniaCrypto.persistIdentityKeyPair(keyPair)
            UnlockResult.Success
        } catch (e: KeyBackupRepository.WrongPassphraseException) {
            UnlockResult.Failure("wrong_passphrase")
        } catch (e: Exception) {
            UnlockResult.Failure("unknown_error")
        }
    }

    /**
     * True when we are logged in but have no local identity key — the device
     * needs to be unlocked with the backup passphrase before encryption works.
     */
    fun needsBackupUnlock(context: Context): Boolean {
        // Logged-out users are never asked to unlock, even though they have no local key.
        if (!SessionManager.isLoggedIn(context)) return false
        return !BradeniaCrypto.hasLocalIdentityKeyPair()
    }

    // ---- Helpers ----

    private suspend fun finishAuth(
        context: Context,
        response: JSONObject,
        fallbackEmail: String
    ): AuthResult {
        // Session, retention and device registration run only for an ok response; a failure
        // returns the server's error code with nothing saved.
        if (!response.optBoolean("ok", false)) {
            return AuthResult.Failure(response.optString("error", "unknown_error"))
        }
        val token         = response.getString("token")
        // isNull is checked first because optString would return the text "null" for a JSON null;
        // a missing or null username stays Kotlin null, which the caller reads as an account with
        // no username yet.
        val username      = if (response.isNull("username")) null else response.optString("username", null)
        val email         = response.optString("email", fallbackEmail)
        // The session is saved before the follow-up calls, which depend on the new token being in
        // place.
        SessionManager.saveSession(context, token, username, email)

        // Default retention preference.
        ApiClient.call("setRetentionPreference", mapOf("retain" to false), token)

        // Register this device with the server.
        registerThisDevice(context, token)

        return AuthResult.Success(
            username      = username,
            needsUsername = response.optBoolean("needsUsername", false)
        )
    }

    private suspend fun registerThisDevice(context: Context, token: String) {
        val deviceId = SessionManager.getOrCreateDeviceId(context)
        // trim drops the space left when either build field is empty.
        val label = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        ApiClient.call("registerDevice", mapOf(
            "deviceId"  to deviceId,
            "label"     to label,
            "userAgent" to "Bradenia-Android/1.0"
        ), token)
        // Force re-sync so this account is associated with the current FCM token.
        try { FcmTokenSync.syncIfNeeded(context, force = true) } catch (_: Exception) {}
    }

    suspend fun logout(context: Context) {
        val token = SessionManager.getToken(context)
        // The server calls run only while a token exists; local cleanup below always runs, even
        // when logged out.
        if (token != null) {
            ApiClient.call("logout", emptyMap(), token)
            // Ask the server to forget this device's FCM token before
            // clearing local storage.
            val deviceId = SessionManager.getOrCreateDeviceId(context)
            // deleteFcmToken must run before SessionManager.clear, which drops the token it needs.
            ApiClient.call("deleteFcmToken", mapOf("deviceId" to deviceId), token)
        }
        // Local state is cleared regardless of whether the server calls succeeded.
        SessionManager.clear(context)
        // Drop the realtime subscription.
        RealtimeManager.reset()
        // Wipe the local database, identity keys and synced-token record
        // so nothing bleeds into the next session on this device.
        AppDatabase.wipe(context)
        // Clearing identity keys means the next login on this device will need the backup
        // passphrase, since needsBackupUnlock will then return true.
        IdentityKeyStore.clear(context)
        FcmTokenSync.forgetLocalRecord(context)
        // Drop the cached chat-list snapshot so the next sign-in doesn't
        // show the previous user's chats.
        ChatListCache.clear(context)
        // Drop the group-admin cache. Failures here must not break logout.
        try { GroupAdminCache.clear(context) } catch (_: Exception) { /* non-fatal */ }
        // Drop the PrabhV1 Robot error log. Failures here must not break logout.
        try { PrabhV1Robot.clearErrors(context) } catch (_: Exception) { /* non-fatal */ }
    }
}
