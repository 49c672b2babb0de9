/*
 * Publishes the signed-in user's group sender keys in the background on an IO coroutine scope.
 * requestAutoRotate launches a coroutine that waits briefly and then calls runInternal.
 * runInternal loads the session token, username, database and identity key pair, and returns
 * quietly if any of these is missing. Under one global mutex, it first force-publishes for the
 * requested group through rotateOne, then asks the repository to handle pending rotations where
 * the user is admin. The in-flight set and the last-attempt map are shared by all calls and stop
 * rotateOne from repeating one group concurrently or too soon.
 */
package space.bradenia.app.data

import android.content.Context
import android.util.Log
import java.security.PrivateKey
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import space.bradenia.app.BradeniaApplication
import space.bradenia.app.crypto.BradeniaCrypto
import space.bradenia.app.data.local.AppDatabase

/**
 * Fires key rotation / key publish for groups automatically in the background.
 */
object GroupKeyAutoRotator {

    private const val TAG = "BradeniaGroupKeys"

    /** Delay before running when no specific group was requested. */
    private const val DEBOUNCE_MS = 1_200L

    /** Ignore another rotation for the same group within this window. */
    private const val MIN_GAP_SAME_GROUP_MS = 5_000L

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later requests can still
     * run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val globalMutex = Mutex()

    /**
     * Holds group ids whose publish is running now; add returning false means another call already
     * owns that group.
     */
    private val inFlight = ConcurrentHashMap.newKeySet<String>()
    private val lastAttemptMs = ConcurrentHashMap<String, Long>()

    /**
     * Publishes keys for [preferredGroupId] (if given) and then any pending
     * rotations this user handles as admin. Failures are only logged.
     */
    fun requestAutoRotate(
        context: Context,
        preferredGroupId: String? = null
    ) {
        val appCtx = context.applicationContext
        scope.launch {
            try {
                // A named group waits 250 ms; a general catch-up waits DEBOUNCE_MS (1200 ms)
                // before running.
                delay(if (preferredGroupId != null) 250L else DEBOUNCE_MS)
                runInternal(appCtx, preferredGroupId)
            } catch (e: Exception) {
                Log.w(TAG, "auto-rotate failed: ${e.message}")
            }
        }
    }

    private suspend fun runInternal(context: Context, preferredGroupId: String?) {
        val token = SessionManager.getToken(context) ?: return
        val me = SessionManager.getUsername(context) ?: return
        // Prefers the application's own database and falls back to AppDatabase.getInstance when
        // the context is not BradeniaApplication or the lookup throws.
        val db = try {
            (context as? BradeniaApplication)?.database ?: AppDatabase.getInstance(context)
        } catch (_: Exception) {
            AppDatabase.getInstance(context)
        }
        val repo = GroupChatRepository(context, db)
        val identity = try {
            BradeniaCrypto.ensureIdentityKeyPair()
        } catch (e: Exception) {
            Log.w(TAG, "no identity key: ${e.message}")
            return
        }

        // Serialises whole runs so that forced publishes and catch-up from overlapping requests do
        // not interleave.
        globalMutex.withLock {
            if (!preferredGroupId.isNullOrBlank()) {
                rotateOne(repo, preferredGroupId, me, identity.private, token, force = true)
            }
            // Publish keys for any rotations still pending where this user is admin.
            val n = repo.processPendingRotationsAsAdmin(me, identity.private, token)
            if (n > 0) {
                Log.i(TAG, "catch-up published keys for $n group(s)")
            }
        }
    }

    private suspend fun rotateOne(
        repo: GroupChatRepository,
        groupId: String,
        me: String,
        privateKey: PrivateKey,
        token: String,
        force: Boolean
    ): Boolean {
        val now = System.currentTimeMillis()
        val last = lastAttemptMs[groupId] ?: 0L
        // With force false, an attempt at 7000 ms after one at 3000 ms (gap 4000 < 5000) is
        // skipped; runInternal always passes force = true, so there only the in-flight check
        // applies.
        if (!force && now - last < MIN_GAP_SAME_GROUP_MS) return false
        if (!inFlight.add(groupId)) return false
        // Recorded before publishing, so failed attempts also count toward the gap.
        lastAttemptMs[groupId] = now

        return try {
            val published = repo.publishMySenderKeyToAllMembers(groupId, me, privateKey, token)
            // The || short-circuits, so ensureGroupKeysReady with remote member fetch and forced
            // publish runs only when the direct publish returned false.
            val ok = published || repo.ensureGroupKeysReady(
                groupId, me, privateKey, token,
                fetchRemoteMembers = true,
                forcePublish = true
            )
            if (ok) Log.i(TAG, "keys ready for group $groupId")
            else Log.w(TAG, "key publish returned false for $groupId")
            ok
        } catch (e: Exception) {
            Log.w(TAG, "rotate $groupId: ${e.message}")
            false
        } finally {
            // Runs even after an exception, so the group is never left blocked for later requests.
            inFlight.remove(groupId)
        }
    }
}
