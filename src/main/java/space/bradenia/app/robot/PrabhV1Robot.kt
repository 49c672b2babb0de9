/*
 * Keeps an error log and a list of scheduled text sends as JSON arrays in one private
 * SharedPreferences file, and runs health checks and repair steps over the session, keys, realtime
 * link, server, push and steganography module. logError and markFixed load the stored log into an
 * in-memory queue, change it, then write the whole queue back; getErrors reads through the same
 * loader. runFullDiagnostics builds per-section statuses, turns them into a 0–100 score through
 * computeScore and gathers notes, while healthCheck does a two-section offline version.
 * scheduleSend appends tasks that processDueTasks later sends once their time has passed, marking
 * each success done. autoHealAll and healGroupKeys retry connections and key distribution and mark
 * matching error codes fixed.
 */
package space.bradenia.app.robot

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import space.bradenia.app.crypto.BradeniaCrypto
import space.bradenia.app.data.ChatListCache
import space.bradenia.app.data.ChatRepository
import space.bradenia.app.data.GroupChatRepository
import space.bradenia.app.data.GroupKeyAutoRotator
import space.bradenia.app.data.SessionManager
import space.bradenia.app.data.local.AppDatabase
import space.bradenia.app.network.ApiClient
import space.bradenia.app.network.RealtimeConfigProvider
import space.bradenia.app.network.RealtimeManager
import space.bradenia.app.network.RealtimeStatus
import space.bradenia.app.notifications.FcmTokenSync
import space.bradenia.app.security.DeviceIntegrity
import space.bradenia.app.utility.Steganography
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Prabh V1 — in-app robot: diagnostics, auto-heal, error log, scheduled sends.
 */
object PrabhV1Robot {
    /**
     * Also placed as the first note of every health report.
     */
    const val VERSION = "Prabh V1.94"
    private const val TAG = "PrabhV1"
    private const val PREFS = "prabh_v1_robot"
    private const val KEY_ERRORS = "errors_json"
    private const val KEY_TASKS = "tasks_json"
    /**
     * Upper bound on entries in the in-memory queue and therefore in the stored log; logError
     * drops the oldest first.
     */
    private const val MAX_ERRORS = 60
    /**
     * In-memory copy of the stored log, filled by loadErrors only while it is empty. logError and
     * markFixed hold the object lock around it, while getErrors and clearErrors touch it without
     * the lock.
     */
    private val liveErrors = ConcurrentLinkedQueue<AppError>()

    /**
     * One log entry. Fixed entries stay in the log but are left out of errorCount and of the
     * open-error checks in the reports.
     */
    data class AppError(
        val id: String,
        val code: String,
        val detail: String,
        val atMs: Long,
        val fixed: Boolean = false,
        val section: String = "general",
    )

    /**
     * errorCount counts only unfixed log entries and pendingTasks only tasks not yet done; score
     * is the 0–100 value from computeScore.
     */
    data class HealthReport(
        val loggedIn: Boolean,
        val hasIdentityKey: Boolean,
        val errorCount: Int,
        val pendingTasks: Int,
        val notes: List<String>,
        val sections: List<SectionStatus> = emptyList(),
        val score: Int = 0,
    )

    /**
     * severity defaults from ok to "ok" or "warn", but callers may pass it separately, and
     * computeScore reads severity rather than ok.
     */
    data class SectionStatus(
        val id: String,
        val title: String,
        val ok: Boolean,
        val detail: String,
        val severity: String = if (ok) "ok" else "warn",
    )

    /**
     * scheduleSend always sets kind to "send_text"; processDueTasks does not read kind and sends
     * every task as text. done flips to true after a successful send.
     */
    data class ScheduledTask(
        val id: String,
        val kind: String,
        val peer: String,
        val isGroup: Boolean,
        val body: String,
        val atMs: Long,
        val done: Boolean = false,
    )

    /**
     * Locks the object monitor, the same lock used by markFixed, scheduleSend and the final save
     * in processDueTasks.
     */
    @Synchronized
    fun logError(context: Context, code: String, detail: String, section: String = "general") {
        // The stored log is read first, so a fresh process adds to it instead of replacing it.
        loadErrors(context)
        // The stored detail is cut to 500 characters, while the Log.w call below prints it in
        // full.
        val e = AppError(
            id = UUID.randomUUID().toString(),
            code = code,
            detail = detail.take(500),
            atMs = System.currentTimeMillis(),
            section = section,
        )
        liveErrors.add(e)
        // Trims from the head, the oldest entry; the 61st entry pushes out the first one logged.
        while (liveErrors.size > MAX_ERRORS) liveErrors.poll()
        // The whole queue is rewritten on each call, not just the new entry.
        persistErrors(context)
        Log.w(TAG, "[$section] $code: $detail")
        try {
            // Any exception from the self-heal hook is swallowed, so logging itself does not fail
            // because of it.
            UiSelfHeal.schedule(context, code, section, detail)
        } catch (_: Exception) {}
    }

    /**
     * Prefixes the code with "ui_" and reuses the area as section; area "chat" gives code
     * "ui_chat" in section "chat".
     */
    fun noteUiIssue(context: Context, area: String, detail: String) =
        logError(context, "ui_$area", detail, section = area)

    @Synchronized
    fun markFixed(context: Context, codePrefix: String) {
        loadErrors(context)
        // Matches by prefix, so "group_" marks every code starting with it; entries already fixed
        // are kept unchanged. Entries are immutable, so the queue is rebuilt from the copied list.
        val updated = liveErrors.map { if (it.code.startsWith(codePrefix) && !it.fixed) it.copy(fixed = true) else it }
        liveErrors.clear()
        liveErrors.addAll(updated)
        persistErrors(context)
    }

    fun getErrors(context: Context): List<AppError> {
        loadErrors(context)
        // Newest first, by timestamp.
        return liveErrors.toList().sortedByDescending { it.atMs }
    }

    /**
     * Clears memory and the stored key together, so the next loadErrors finds nothing to restore.
     */
    fun clearErrors(context: Context) {
        liveErrors.clear()
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_ERRORS).apply()
    }

    /** Full thorough check (network + local). */
    suspend fun runFullDiagnostics(context: Context, db: AppDatabase): HealthReport {
        // Runs before the switch to the IO dispatcher; a failed integrity check is logged under
        // "security" with its notes joined by "; ", and a throw is ignored.
        try {
            val integ = DeviceIntegrity.check(context)
            if (!integ.ok) logError(context, "device_integrity", integ.notes.joinToString("; "), "security")
        } catch (_: Exception) {}
        return withContext(Dispatchers.IO) {
            val sections = mutableListOf<SectionStatus>()
            val notes = mutableListOf<String>()
            val loggedIn = SessionManager.isLoggedIn(context)
            val token = SessionManager.getToken(context)
            val me = SessionManager.getUsername(context)
            // Section passes only with a login flag, a non-blank token and a non-blank username.
            val sessionOk = loggedIn && !token.isNullOrBlank() && !me.isNullOrBlank()
            sections.add(
                SectionStatus(
                    "session", "Session", sessionOk,
                    when {
                        !loggedIn -> "Not logged in"
                        token.isNullOrBlank() -> "Missing token"
                        me.isNullOrBlank() -> "Missing username"
                        else -> "Signed in as @$me"
                    },
                    when {
                        // Severity checks only login and token, so a missing username gives ok
                        // false but severity "ok"; that case costs no score points and adds no
                        // note.
                        loggedIn && !token.isNullOrBlank() -> "ok"
                        else -> "fail"
                    },
                ),
            )

            val hasKey = try {
                BradeniaCrypto.hasLocalIdentityKeyPair()
            } catch (_: Exception) {
                false
            }
            sections.add(
                SectionStatus(
                    "crypto", "Encryption keys", hasKey,
                    if (hasKey) "Local identity key present" else "No local identity key — unlock or restore backup",
                    if (hasKey) "ok" else "fail",
                ),
            )
            // Only raised for a signed-in user; a logged-out user is already covered by the
            // session section.
            if (loggedIn && !hasKey) notes.add("Identity key missing — open Unlock / restore")

            try {
                val rtSt = RealtimeManager.connectionStatus.value
                // Connecting also counts as not connected, so it is reset too; the 1.2 s wait lets
                // the restart move the status before it is read again below.
                if (rtSt !is RealtimeStatus.Connected && loggedIn) {
                    RealtimeManager.reset()
                    RealtimeManager.start(context)
                    delay(1200)
                }
            } catch (_: Exception) {}
            val rt = RealtimeManager.connectionStatus.value
            val rtOk = rt is RealtimeStatus.Connected
            val rtSeverity = when (rt) {
                is RealtimeStatus.Connected -> "ok"
                is RealtimeStatus.Connecting -> "ok"
                is RealtimeStatus.Polling -> "ok"
                is RealtimeStatus.Failed -> {
                    // Case-insensitive substring checks turn some failures into warnings; reason
                    // "Pong timeout" gives "warn", any reason with none of the four words gives
                    // "fail".
                    val r = rt.reason
                    when {
                        r.contains("abort", true) -> "warn"
                        r.contains("missing_anon", true) -> "warn"
                        r.contains("not logged", true) -> "warn"
                        r.contains("pong", true) -> "warn"
                        else -> "fail"
                    }
                }
                else -> "ok"
            }
            // Connected and Connecting already map to severity "ok", so this is false only when
            // severity is "fail".
            val realtimeOk = rtOk || rt is RealtimeStatus.Connecting || rtSeverity != "fail"
            sections.add(
                SectionStatus(
                    "realtime", "Realtime", realtimeOk,
                    when (rt) {
                        is RealtimeStatus.Connected -> "Socket connected (live path active)"
                        is RealtimeStatus.Connecting -> "Joining channel — messages still sync via poll"
                        is RealtimeStatus.Polling -> "Live via poll (5s) + push — chat works without socket"
                        is RealtimeStatus.Failed -> "Issue: ${rt.reason} (poll fallback active)"
                        else -> "Unknown"
                    },
                    rtSeverity,
                ),
            )

            // Runs for any non-null token, blank included. A reply with ok false marks the section
            // failed without a log entry; only a throw is logged under "network".
            if (token != null) {
                val whoOk = runCatching {
                    val r = ApiClient.call("whoAmI", emptyMap(), token)
                    r.optBoolean("ok", false)
                }.getOrElse {
                    logError(context, "api_whoami", it.message ?: "whoAmI failed", "network")
                    false
                }
                sections.add(
                    SectionStatus(
                        "network", "API / server", whoOk,
                        if (whoOk) "whoAmI OK" else "Server unreachable or session invalid",
                        if (whoOk) "ok" else "fail",
                    ),
                )
            } else {
                sections.add(SectionStatus("network", "API / server", false, "No token", "fail"))
            }

            // Counting failures give 0, and the section is always ok whatever the count.
            val cachedCount = runCatching {
                ChatListCache.chats.size + ChatListCache.groups.size
            }.getOrDefault(0)
            sections.add(
                SectionStatus(
                    "chats", "Chats & groups list", true,
                    "Cached conversations/groups visible: $cachedCount",
                    "ok",
                ),
            )
            // Fixed text, always ok; it checks nothing.
            sections.add(
                SectionStatus(
                    "groups", "Group encryption", true,
                    "Sender-key heal available for admins when send/decrypt fails",
                    "ok",
                ),
            )

            // Reads the mark kept in the FCM sync preferences; a missing mark is only a warning,
            // costing 5 points.
            val fcmRegistered = runCatching {
                context.getSharedPreferences("bradenia_fcm_sync", Context.MODE_PRIVATE)
                    .getString("last_registered_fcm_token", null) != null
            }.getOrDefault(false)
            sections.add(
                SectionStatus(
                    "fcm", "Push (FCM)", fcmRegistered,
                    if (fcmRegistered) "Device token registered at least once" else "No local FCM registration mark — open app online after login",
                    if (fcmRegistered) "ok" else "warn",
                ),
            )
            sections.add(
                SectionStatus(
                    "utilities", "Utilities", true,
                    "Location, measure, stego, sensors available offline where possible",
                    "ok",
                ),
            )

            // A loading check: the module counts as working if its neutral file name starts with
            // "bradenia-image". A throw is logged and counts as failed.
            val stegoOk = runCatching { Steganography.neutralFileName().startsWith("bradenia-image") }
                .getOrElse { logError(context, "stego_module", it.message ?: "stego fail", "stego"); false }
            sections.add(
                SectionStatus(
                    "stego", "Steganography", stegoOk,
                    if (stegoOk) "Module loads" else "Module error",
                    if (stegoOk) "ok" else "fail",
                ),
            )

            // Includes entries logged earlier in this same run, such as whoAmI, stego or integrity
            // failures.
            val openErr = getErrors(context).filter { !it.fixed }
            if (openErr.any { it.code.startsWith("group_") }) {
                notes.add("Group crypto issues logged — open group as admin → Update encryption")
            }
            // Only "fail" sections become notes, so warnings such as the FCM mark stay out of
            // them.
            sections.filter { !it.ok && it.severity == "fail" }.forEach {
                notes.add("${it.title}: ${it.detail}")
            }

            val score = computeScore(sections, hasKey, loggedIn, openErr.size)
            // The version goes first, and distinct drops notes added twice.
            notes.add(0, VERSION)
            HealthReport(
                loggedIn = loggedIn,
                hasIdentityKey = hasKey,
                errorCount = openErr.size,
                pendingTasks = getTasks(context).count { !it.done },
                notes = notes.distinct(),
                sections = sections,
                score = score,
            )
        }
    }

    /** Quick log-only health (no network pings). */
    fun healthCheck(context: Context): HealthReport {
        // No network calls; both sections use the default severity, so a missing login or key is a
        // warning here rather than a failure.
        val loggedIn = SessionManager.isLoggedIn(context)
        val hasKey = runCatching { BradeniaCrypto.hasLocalIdentityKeyPair() }.getOrDefault(false)
        val errs = getErrors(context).filter { !it.fixed }
        val notes = mutableListOf(VERSION)
        if (!loggedIn) notes.add("Not logged in")
        if (loggedIn && !hasKey) notes.add("Identity key missing")
        if (errs.isNotEmpty()) notes.add("${errs.size} open error(s)")
        val sections = listOf(
            SectionStatus("session", "Session", loggedIn, if (loggedIn) "Logged in" else "Logged out"),
            SectionStatus("crypto", "Keys", hasKey, if (hasKey) "OK" else "Missing"),
        )
        // Positional arguments in declaration order: loggedIn, hasIdentityKey, errorCount,
        // pendingTasks, notes, sections, score.
        return HealthReport(
            loggedIn, hasKey, errs.size, getTasks(context).count { !it.done },
            notes, sections, computeScore(sections, hasKey, loggedIn, errs.size),
        )
    }

    private fun computeScore(
        sections: List<SectionStatus>,
        hasKey: Boolean,
        loggedIn: Boolean,
        errCount: Int,
    ): Int {
        // Example: signed in, no key, crypto "fail", FCM "warn", 3 open errors gives 100 − 25 − 12
        // − 5 − 6 = 52. A missing key costs twice, once here and once through the crypto section.
        var s = 100
        if (!loggedIn) s -= 40
        if (!hasKey) s -= 25
        sections.forEach {
            when (it.severity) {
                "fail" -> s -= 12
                "warn" -> s -= 5
            }
        }
        // Two points per open error, capped at 20, so 10 or more errors cost the same.
        s -= (errCount * 2).coerceAtMost(20)
        return s.coerceIn(0, 100)
    }

    /**
     * Each step runs in its own runCatching, so one failure does not stop the later steps. The
     * config and markFixed steps have no onFailure, so their failures leave no note. Notes are
     * joined with " · ".
     */
    suspend fun autoHealAll(context: Context, db: AppDatabase): String {
        val notes = mutableListOf<String>()
        runCatching {
            RealtimeManager.reset()
            RealtimeManager.start(context)
            notes.add("Realtime reconnect requested")
        }.onFailure { notes.add("Realtime: ${it.message}") }
        runCatching {
            RealtimeConfigProvider.invalidate()
            notes.add("Realtime config cache cleared")
        }
        runCatching {
            // Prefix matches, so each code also covers longer codes that start with it.
            markFixed(context, "os_share")
            markFixed(context, "group_send")
            markFixed(context, "dm_decrypt")
            markFixed(context, "group_decrypt")
            notes.add("Cleared transient error codes")
        }
        runCatching {
            val token = SessionManager.getToken(context)
            // Without a token the whole push step is skipped and adds no note.
            if (token != null) {
                FcmTokenSync.forceReregister(context)
                FcmTokenSync.syncIfNeeded(context, force = true)
                // The ok field of the testPush reply chooses the note; the server's error text is
                // shown when present.
                val r = ApiClient.call("testPush", mapOf("kind" to "message"), token)
                val push = if (r.optBoolean("ok", false)) "FCM re-register + server testPush OK"
                else "FCM re-register done; testPush: ${r.optString("error", "fail")}"
                notes.add(push)
            }
        }.onFailure { notes.add("FCM: ${it.message}") }
        runCatching {
            GroupKeyAutoRotator.requestAutoRotate(context, null)
            notes.add("Group key auto-rotate queued")
        }.onFailure { notes.add("Group keys: ${it.message}") }
        Log.i(TAG, "autoHealAll: ${notes.joinToString("; ")}")
        return notes.joinToString(" · ")
    }

    suspend fun healGroupKeys(
        context: Context,
        db: AppDatabase,
        groupId: String,
        myUsername: String,
        token: String,
    ): Boolean = withContext(Dispatchers.IO) {
        // First tries publishing the user's own sender key. If that fails or throws, it fetches
        // members: an admin rotates and redistributes keys, anyone else requests a rekey and the
        // heal counts as failed either way.
        runCatching {
            val groupRepo = GroupChatRepository(context, db)
            val identity = BradeniaCrypto.ensureIdentityKeyPair()
            val ok = runCatching {
                groupRepo.publishMySenderKeyToAllMembers(groupId, myUsername, identity.`private`, token)
            }.getOrDefault(false)
            // The || short-circuits, so members are fetched only when publishing did not succeed.
            val finalOk = ok || run {
                val members = runCatching { groupRepo.getGroupMembers(groupId, token) }.getOrElse { emptyList() }
                // A failed member fetch gives an empty list, which is treated as not admin.
                val isAdmin = members.any { it.username == myUsername && it.role == "admin" }
                if (isAdmin) {
                    runCatching {
                        groupRepo.rotateAndDistributeGroupKeys(groupId, myUsername, identity.`private`, token)
                    }.getOrDefault(false)
                } else {
                    runCatching { groupRepo.requestGroupRekey(groupId, token) }
                    false
                }
            }
            // Success also logs a prabh_heal_ok entry, already marked fixed, so the log shows the
            // heal without counting it as an open error.
            if (finalOk) {
                markFixed(context, "group_decrypt")
                markFixed(context, "group_send")
                markFixed(context, "group_keys")
                // This prefix already covers the three codes above.
                markFixed(context, "group_")
                logError(context, "prabh_heal_ok", "Group $groupId keys healed via self-publish", "groups")
                markFixed(context, "prabh_heal_ok")
            } else {
                // Nothing is marked fixed on failure, so the group errors stay open.
                logError(context, "prabh_heal_fail", "Could not heal keys for $groupId", "groups")
            }
            finalOk
        }.getOrElse {
            logError(context, "prabh_heal_exception", it.message ?: "heal failed", "groups")
            false
        }
    }

    /**
     * atMs is compared with System.currentTimeMillis, so a time already past is sent on the next
     * processDueTasks run. Returns the new task's id.
     */
    fun scheduleSend(
        context: Context,
        peer: String,
        isGroup: Boolean,
        body: String,
        atMs: Long,
    ): String {
        val task = ScheduledTask(
            id = UUID.randomUUID().toString(),
            kind = "send_text",
            peer = peer,
            isGroup = isGroup,
            body = body,
            atMs = atMs,
        )
        // Read, add and save happen under the lock, so two concurrent calls cannot overwrite each
        // other's new task.
        synchronized(this) {
            val tasks = getTasks(context).toMutableList()
            tasks.add(task)
            saveTasks(context, tasks)
        }
        return task.id
    }

    /**
     * Reads without the lock. A missing key gives an empty list, and any parse error drops the
     * whole list, not just the bad entry.
     */
    fun getTasks(context: Context): List<ScheduledTask> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TASKS, null)
            ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                ScheduledTask(
                    o.getString("id"), o.optString("kind", "send_text"), o.getString("peer"),
                    o.optBoolean("isGroup", false), o.getString("body"), o.getLong("atMs"), o.optBoolean("done", false),
                )
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Returns early without a token or username, leaving every task pending for a later run.
     */
    suspend fun processDueTasks(context: Context, db: AppDatabase) = withContext(Dispatchers.IO) {
        try {
            UiSelfHeal.schedule(context, "ui_periodic", "prabh", "processDueTasks")
        } catch (_: Exception) {}
        val token = SessionManager.getToken(context) ?: return@withContext
        val me = SessionManager.getUsername(context) ?: return@withContext
        val now = System.currentTimeMillis()
        val tasks = getTasks(context).toMutableList()
        var dirty = false
        val chatRepo = ChatRepository(context, db)
        val groupRepo = GroupChatRepository(context, db)
        try {
            val identity = BradeniaCrypto.ensureIdentityKeyPair()
            // Pending admin rotations run before any sends; their failures are ignored.
            groupRepo.processPendingRotationsAsAdmin(me, identity.`private`, token)
        } catch (_: Exception) {}
        tasks.forEachIndexed { idx, t ->
            if (t.done || t.atMs > now) return@forEachIndexed
            val ok = runCatching {
                if (t.isGroup) {
                    val identity = BradeniaCrypto.ensureIdentityKeyPair()
                    groupRepo.sendGroupTextMessage(me, t.peer, t.body, identity.`private`, token)
                } else {
                    chatRepo.sendTextMessage(me, t.peer, t.body, token)
                }
            }.getOrElse {
                // Logged once, by the failure branch below.
                Log.w(TAG, "scheduled send to ${t.peer} threw: ${it.message}")
                false
            }
            // A failed task stays not done, so every later run retries it and logs prabh_task_fail
            // again.
            if (ok) {
                tasks[idx] = t.copy(done = true)
                dirty = true
            } else {
                logError(context, "prabh_task_fail", "Could not send scheduled message to ${t.peer}", "schedule")
            }
        }
        // The list is rewritten only if some task succeeded; it is read again first, so a task
        // scheduled while these were sending is kept.
        if (dirty) synchronized(this@PrabhV1Robot) {
            val doneIds = tasks.filter { it.done }.map { it.id }.toSet()
            saveTasks(context, getTasks(context).map { if (it.id in doneIds) it.copy(done = true) else it })
        }
    }

    /**
     * Writes the queue in its own order, oldest first, and saves it asynchronously with apply.
     */
    private fun persistErrors(context: Context) {
        val arr = JSONArray()
        liveErrors.forEach { e ->
            arr.put(
                JSONObject()
                    .put("id", e.id)
                    .put("code", e.code)
                    .put("detail", e.detail)
                    .put("atMs", e.atMs)
                    .put("fixed", e.fixed)
                    .put("section", e.section),
            )
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_ERRORS, arr.toString()).apply()
    }

    private fun loadErrors(context: Context) {
        // Reads storage only while the queue is empty, which happens in a fresh process or after
        // clearErrors; otherwise the stored copy is not read.
        if (liveErrors.isNotEmpty()) return
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ERRORS, null) ?: return
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                // Parse errors stop the loop but keep the entries already added before the bad
                // one.
                val o = arr.getJSONObject(i)
                liveErrors.add(
                    AppError(
                        o.getString("id"), o.getString("code"), o.optString("detail", ""),
                        o.optLong("atMs", 0L), o.optBoolean("fixed", false),
                        o.optString("section", "general"),
                    ),
                )
            }
        } catch (_: Exception) {}
    }

    /**
     * Overwrites the whole stored task list with the given one.
     */
    private fun saveTasks(context: Context, tasks: List<ScheduledTask>) {
        val arr = JSONArray()
        tasks.forEach { t ->
            arr.put(
                JSONObject()
                    .put("id", t.id)
                    .put("kind", t.kind)
                    .put("peer", t.peer)
                    .put("isGroup", t.isGroup)
                    .put("body", t.body)
                    .put("atMs", t.atMs)
                    .put("done", t.done),
            )
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_TASKS, arr.toString()).apply()
    }
}
