/*
 * Reacts to each realtime nudge against Compose state it shares with its screen. A direct or group
 * message first moves the matching row to the head of chats or groups, then reloads all lists if
 * enough time has passed. Separately, payload flags can ask for a group key rotation. The reload
 * throttle lives in a LongRef, so every emit sees one shared timestamp.
 */
package space.bradenia.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import java.time.Instant

import kotlinx.coroutines.flow.FlowCollector

import kotlin.jvm.internal.Ref

import space.bradenia.app.BradeniaApplication
import space.bradenia.app.data.ChatRepository
import space.bradenia.app.data.GroupChatRepository
import space.bradenia.app.data.GroupKeyAutoRotator
import space.bradenia.app.data.GroupSummary
import space.bradenia.app.network.RealtimeNudge

// Collects ChatListScreen's realtime nudges: moves the affected chat or group row up and reloads the lists.
internal class NudgeCollector(
    private val lastListReloadMs: Ref.LongRef,
    private val chats: MutableState<List<ChatRepository.ChatListItem>>,
    private val groups: MutableState<List<GroupSummary>>,
    private val context: Context,
    private val app: BradeniaApplication,
    private val repo: ChatRepository,
    private val groupRepo: GroupChatRepository,
    private val pendingInviteCount: MutableState<Int>,
) : FlowCollector<RealtimeNudge> {
    override suspend fun emit(nudge: RealtimeNudge) {
        val kind = nudge.kind
        if (kind == "message" || kind == "group_message") {
            val from = nudge.from
            // A payload read that throws, or a blank groupId, gives null, which skips the group
            // reordering below.
            val gid = try {
                nudge.payload.optString("groupId", "").takeIf { it.isNotBlank() }
            } catch (_: Exception) {
                null
            }
            val nowIso = Instant.now().toString()
            // A direct message moves its chat to the top with unread raised by one, at least 1; an
            // unknown sender gets a placeholder row, which the raise takes to unread 1.
            if (!from.isNullOrBlank() && kind == "message") {
                val cur = chats.value.firstOrNull { it.username == from }
                    ?: ChatRepository.ChatListItem(from, from, null, null, nowIso, 0, "New message", "text")
                // A blank preview on an existing row is shown as "New message".
                val preview = cur.lastPreview.ifBlank { "New message" }
                val updated = ChatRepository.ChatListItem(
                    cur.username,
                    cur.displayName,
                    cur.avatar,
                    cur.avatarPhotoUrl,
                    nowIso,
                    (cur.unread + 1).coerceAtLeast(1),
                    preview,
                    cur.lastKind,
                    cur.activeBadge,
                )
                // Filtering by username drops every old row for the sender, so the list ends with
                // exactly one row for them, at the head.
                val others = chats.value.filter { it.username != from }
                chats.value = listOf(updated) + others
            }
            if (!gid.isNullOrBlank() && kind == "group_message") {
                val existing = groups.value.firstOrNull { it.groupId == gid }
                // A groupId with no row leaves the group list unchanged; unlike chats, no
                // placeholder row is made.
                if (existing != null) {
                    val others = groups.value.filter { it.groupId != gid }
                    groups.value = listOf(existing) + others
                }
            }
            val now = System.currentTimeMillis()
            // Reloads at most once per 1200 ms: with the last reload at t, a nudge at t+800 ms
            // skips and one at t+1300 ms reloads. The timestamp is set before the reload runs, so
            // nudges that arrive during a slow reload are skipped too.
            if (now - lastListReloadMs.element > 1200L) {
                lastListReloadMs.element = now
                reload(context, app, repo, groupRepo, chats, groups, pendingInviteCount)
            }
        }
        // Checked for every nudge kind, not only messages; either flag alone is enough.
        val needAutoRotate =
            try {
                nudge.payload.optBoolean("pendingRotation", false)
            } catch (_: Exception) {
                false
            } ||
                try {
                    nudge.payload.optBoolean("joined", false)
                } catch (_: Exception) {
                    false
                }
        if (needAutoRotate) {
            val autoGid = try {
                nudge.payload.optString("groupId", "").takeIf { it.isNotBlank() }
            } catch (_: Exception) {
                null
            }
            // autoGid is null when the payload has no usable groupId.
            GroupKeyAutoRotator.requestAutoRotate(context, autoGid)
        }
    }
}
