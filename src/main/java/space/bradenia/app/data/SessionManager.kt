package space.bradenia.app.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID

/**
 * Stores the bearer token, username, email and Android device_id for the
 * Bradenia backend.
 *
 * Encrypted on disk via AndroidX Security Crypto's EncryptedSharedPreferences,
 * whose keys are wrapped by an Android Keystore MasterKey (AES256_GCM scheme).
 *
 * In-process memory still caches the session values so subsequent reads are
 * fast and keep working for the active session if the disk store fails.
 */
object SessionManager {

    private const val TAG = "BradeniaSession"
    private const val PREFS_NAME = "bradenia_session_store"
    private const val KEY_TOKEN = "token"
    private const val KEY_USERNAME = "username"
    private const val KEY_EMAIL = "email"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_BACKUP_PASSPHRASE_PREFIX = "backup_passphrase_"

    // Process-lifetime cache so reads inside the same session don't hit disk.
    @Volatile private var memToken: String? = null
    @Volatile private var memUsername: String? = null
    @Volatile private var memEmail: String? = null
    @Volatile private var memLoaded: Boolean = false
    @Volatile private var cachedPrefs: SharedPreferences? = null

    /**
     * Lazily open the EncryptedSharedPreferences block. EncryptedSharedPreferences.create
     * creates the backing MasterKey on first call, which involves Keystore I/O.
     * If opening fails even after one reset, we return null — callers fall back
     * to memory-only storage — and we do NOT cache the failure, so the next
     * call retries.
     */
    @Synchronized
    private fun prefsOrNull(context: Context): SharedPreferences? {
        // Only a successful open is cached; a null result leaves this unset so the next call
        // retries the Keystore and file open.
        cachedPrefs?.let { return it }
        return try {
            val masterKey = MasterKey.Builder(context.applicationContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            val prefs = EncryptedSharedPreferences.create(
                context.applicationContext,
                PREFS_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
            cachedPrefs = prefs
            prefs
        } catch (e: Exception) {
            // EncryptedSharedPreferences can fail if the Keystore-wrapped
            // master key no longer matches the ciphertext on disk; the stored
            // data is then unrecoverable.
            Log.e(TAG, "EncryptedSharedPreferences open failed (${e.javaClass.simpleName}: ${e.message}) — attempting one-time reset and retry", e)
            // One-time recovery: delete the corrupt file and try once more.
            // If THIS fails too, give up for this call — memory-only fallback.
            try {
                // Deleting the file discards the token, username, email and device id, so after a
                // reset the user is logged out and getOrCreateDeviceId issues a new id.
                context.applicationContext.deleteSharedPreferences(PREFS_NAME)
                val masterKey = MasterKey.Builder(context.applicationContext)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                val recovered = EncryptedSharedPreferences.create(
                    context.applicationContext,
                    PREFS_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
                cachedPrefs = recovered
                recovered
            } catch (retryError: Exception) {
                Log.e(TAG, "EncryptedSharedPreferences still unusable after reset — session unavailable this attempt", retryError)
                null
            }
        }
    }

    @Synchronized
    private fun ensureMemLoaded(context: Context) {
        // Once set, memLoaded stays true even when the disk read failed or returned null, so later
        // getters fall back to their own disk read instead of repeating this bulk load.
        if (memLoaded) return
        try {
            val prefs = prefsOrNull(context)
            memToken = prefs?.getString(KEY_TOKEN, null)
            memUsername = prefs?.getString(KEY_USERNAME, null)
            memEmail = prefs?.getString(KEY_EMAIL, null)
        } catch (e: Exception) {
            Log.w(TAG, "ensureMemLoaded failed: ${e.message}")
        }
        memLoaded = true
    }

    /**
     * Per-install, opaque, random identifier prefixed with "android-".
     *
     * Generated on first call, persisted in the encrypted store and reused on
     * later calls. If the encrypted store is unavailable, a fresh id is
     * returned without being persisted.
     */
    fun getOrCreateDeviceId(context: Context): String {
        val p = prefsOrNull(context)
        val existing = p?.getString(KEY_DEVICE_ID, null)
        if (existing != null) return existing
        val fresh = "android-${UUID.randomUUID()}"
        try {
            // With p null the chain does nothing, so every call without a store returns a
            // different id; commit is synchronous, so the id is on disk before it is returned.
            p?.edit()?.putString(KEY_DEVICE_ID, fresh)?.commit()
        } catch (_: Exception) {}
        return fresh
    }

    fun saveSession(context: Context, token: String, username: String?, email: String) {
        // Memory is updated before the disk write, so the session survives for this process even
        // when the store cannot be opened or the commit fails.
        memToken = token
        memUsername = username
        memEmail = email
        memLoaded = true
        try {
            // A null username is written with putString, which removes the key, so
            // hasPendingUsername stays true after a reload.
            prefsOrNull(context)?.edit()
                ?.putString(KEY_TOKEN, token)
                ?.putString(KEY_USERNAME, username)
                ?.putString(KEY_EMAIL, email)
                ?.commit()
        } catch (e: Exception) {
            Log.e(TAG, "saveSession disk write failed (memory still holds session)", e)
        }
    }

    /**
     * Keeps the backup passphrase that just unlocked [username]'s key, in the same encrypted
     * store as the session. A store that cannot be opened keeps nothing.
     */
    fun saveBackupPassphrase(context: Context, username: String, passphrase: String) {
        try {
            prefsOrNull(context)?.edit()
                ?.putString(KEY_BACKUP_PASSPHRASE_PREFIX + username, passphrase)
                ?.commit()
        } catch (e: Exception) {
            Log.e(TAG, "saveBackupPassphrase failed", e)
        }
    }

    fun getToken(context: Context): String? {
        ensureMemLoaded(context)
        // The disk read below only runs when memory is null, for example when the store opened
        // later than the bulk load or another process wrote it.
        memToken?.let { return it }
        return try {
            // A value found on disk is copied into memory so later calls skip the read.
            prefsOrNull(context)?.getString(KEY_TOKEN, null)?.also { memToken = it }
        } catch (e: Exception) {
            Log.w(TAG, "getToken disk read failed: ${e.message}")
            null
        }
    }

    fun getUsername(context: Context): String? {
        ensureMemLoaded(context)
        memUsername?.let { return it }
        return try {
            prefsOrNull(context)?.getString(KEY_USERNAME, null)?.also { memUsername = it }
        } catch (e: Exception) {
            Log.w(TAG, "getUsername failed: ${e.message}")
            null
        }
    }

    fun getEmail(context: Context): String? {
        ensureMemLoaded(context)
        memEmail?.let { return it }
        return try {
            prefsOrNull(context)?.getString(KEY_EMAIL, null)?.also { memEmail = it }
        } catch (e: Exception) {
            Log.w(TAG, "getEmail failed: ${e.message}")
            null
        }
    }

    /**
     * True iff we have both a token and a username. Use `hasPendingUsername`
     * to detect a token without a username.
     */
    fun isLoggedIn(context: Context): Boolean =
        getToken(context) != null && getUsername(context) != null

    /** True iff we have a token but no username — caller should prompt for one. */
    fun hasPendingUsername(context: Context): Boolean =
        getToken(context) != null && getUsername(context) == null

    fun clear(context: Context) {
        // Memory is cleared first and memLoaded is set, so getters report logged out even if the
        // disk removal fails; the device id key is kept.
        memToken = null
        memUsername = null
        memEmail = null
        memLoaded = true
        try {
            prefsOrNull(context)?.edit()
                ?.remove(KEY_TOKEN)
                ?.remove(KEY_USERNAME)
                ?.remove(KEY_EMAIL)
                ?.commit()
        } catch (e: Exception) {
            Log.e(TAG, "clear failed", e)
        }
    }
}
