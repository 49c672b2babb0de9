/*
 * Promotes a group member to admin through the repository, writes a status message on success or
 * an error message with the failure's error otherwise, and only after success calls reload with
 * the same state holders.
 */
package space.bradenia.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import space.bradenia.app.data.GroupChatRepository
import space.bradenia.app.data.SimpleResult

internal suspend fun promoteMemberAdmin(
    repo: GroupChatRepository,
    groupId: String,
    member: GroupChatRepository.GroupMemberSummary,
    token: String,
    actionBusy: MutableState<Boolean>,
    statusText: MutableState<String?>,
    context: Context,
    myUsername: String,
    stickyAdmin: MutableState<Boolean>,
    info: MutableState<GroupChatRepository.GroupInfo?>,
    members: MutableState<List<GroupChatRepository.GroupMemberSummary>>,
    joinRequests: MutableState<List<GroupChatRepository.JoinRequest>>,
    nameField: MutableState<String>,
    descField: MutableState<String>,
    errorText: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    // Stays true while the request and any following reload run; both outcomes fall through to the
    // reset at the end.
    actionBusy.value = true
    when (val r = repo.promoteGroupAdmin(groupId, member.username, token)) {
        is SimpleResult.Success -> {
            statusText.value = "@${member.username} is now admin."
            // Reload is skipped on failure, so the shown member list keeps its old contents until
            // the next load.
            reload(token, repo, groupId, context, myUsername, stickyAdmin, info, members, joinRequests, nameField, descField, errorText, loading)
        }
        is SimpleResult.Failure -> errorText.value = "Promote failed (${r.error})."
    }
    actionBusy.value = false
}
