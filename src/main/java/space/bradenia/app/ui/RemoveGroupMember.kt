/*
 * Removes a member from a group through the repository and, on success, posts a status message,
 * calls reload and then forceRekey with rekeyBusy as its busy flag. On failure it sets the error
 * text, clears actionBusy and returns early, so neither reload nor forceRekey runs.
 */
package space.bradenia.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import space.bradenia.app.data.GroupChatRepository
import space.bradenia.app.data.SimpleResult

internal suspend fun removeGroupMember(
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
    rekeyBusy: MutableState<Boolean>,
) {
    actionBusy.value = true
    when (val r = repo.removeGroupMember(groupId, member.username, token)) {
        is SimpleResult.Success -> {
            statusText.value = "Removed @${member.username}."
            reload(token, repo, groupId, context, myUsername, stickyAdmin, info, members, joinRequests, nameField, descField, errorText, loading)
        }
        is SimpleResult.Failure -> {
            errorText.value = "Remove failed (${r.error})."
            // The early return skips the reset at the end, so actionBusy is cleared here instead.
            actionBusy.value = false
            return
        }
    }
    // Rotate the group key after a successful removal.
    forceRekey(
        token = token, repo = repo, groupId = groupId,
        myUsername = myUsername, context = context,
        busy = rekeyBusy, statusText = statusText, errorText = errorText,
        userInitiated = true,
    )
    // Cleared only after forceRekey returns, so actionBusy covers removal, reload and rekey
    // together, while rekeyBusy tracks the rekey alone.
    actionBusy.value = false
}
