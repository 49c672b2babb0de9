package space.bradenia.app.data

import android.content.Context

/**
 * Per-peer "verified safety number" flag.
 *
 * Call this to mark a peer as verified once the safety number has been
 * confirmed. The flag is persisted in SharedPreferences, scoped to the
 * current user.
 */
object VerifiedSafetyStore {

    private const val PREFS = "bradenia_verified_peers"

    fun isVerified(context: Context, peer: String): Boolean {
        // With no signed-in user there is no scope, so every peer reads as unverified.
        val me = SessionManager.getUsername(context) ?: return false
        val prefs = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getBoolean(key(me, peer), false)
    }

    fun markVerified(context: Context, peer: String, fingerprint: String) {
        // Without a current user nothing is written.
        val me = SessionManager.getUsername(context) ?: return
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(key(me, peer), true)
            // Tie the verification to the specific fingerprint so that a
            // changed fingerprint is no longer treated as valid.
            .putString(key(me, peer) + "_fp", fingerprint)
            .putLong(key(me, peer) + "_at", System.currentTimeMillis())
            .apply()
    }

    /**
     * Removes the flag, fingerprint and timestamp together so no stale fingerprint survives.
     */
    fun clear(context: Context, peer: String) {
        val me = SessionManager.getUsername(context) ?: return
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(key(me, peer))
            .remove(key(me, peer) + "_fp")
            .remove(key(me, peer) + "_at")
            .apply()
    }

    /**
     * Returns true only if a stored verification exists AND the stored
     * fingerprint matches the current one (ignoring case).
     */
    fun isStillValid(context: Context, peer: String, currentFingerprint: String): Boolean {
        // A flag without a matching stored fingerprint is not enough; both must be present and
        // equal.
        if (!isVerified(context, peer)) return false
        val me = SessionManager.getUsername(context) ?: return false
        val prefs = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val stored = prefs.getString(key(me, peer) + "_fp", null) ?: return false
        return stored.equals(currentFingerprint, ignoreCase = true)
    }

    /**
     * Both names are lowercased, so verification is per user and peer regardless of case; "Alice"
     * and "alice" share one flag.
     */
    private fun key(me: String, peer: String): String =
        "v_${me.lowercase()}_${peer.lowercase()}"
}
