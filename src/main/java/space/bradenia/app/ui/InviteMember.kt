/*
 * Invites a discovered user into a group chat and reports progress through the Compose state
 * holders it is given. It first asks the repository to send an invite, which the user must accept.
 * Only if that does not succeed does it try to add the member directly. A direct add is followed
 * by reload and then forceRekey with the same token, in that order. actionBusy is set at the start
 * and cleared on every return path.
 */
package space.bradenia.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import space.bradenia.app.data.DiscoveredUser
import space.bradenia.app.data.GroupChatRepository
import space.bradenia.app.data.SimpleResult

internal suspend fun inviteMember(
    repo: GroupChatRepository,
    groupId: String,
    user: DiscoveredUser,
    token: String,
    actionBusy: MutableState<Boolean>,
    errorText: MutableState<String?>,
    inviteLocalStatus: MutableState<String?>,
    statusText: MutableState<String?>,
    inviteQuery: MutableState<String>,
    inviteResults: MutableState<List<DiscoveredUser>>,
    context: Context, myUsername: String,
    stickyAdmin: MutableState<Boolean>,
    info: MutableState<GroupChatRepository.GroupInfo?>,
    members: MutableState<List<GroupChatRepository.GroupMemberSummary>>,
    joinRequests: MutableState<List<GroupChatRepository.JoinRequest>>,
    nameField: MutableState<String>,
    descField: MutableState<String>,
    loading: MutableState<Boolean>,
    rekeyBusy: MutableState<Boolean>,
) {
    // Clearing errorText first means any error shown afterwards comes from this attempt.
    actionBusy.value = true; errorText.value = null
    // 1) Send an invite; the user has to accept it.
    val inv = repo.inviteToGroup(groupId, user.username, token)
    // Any result other than Success from inviteToGroup, failure included, falls through to the
    // direct add and is not reported.
    if (inv is SimpleResult.Success) {
        inviteLocalStatus.value = "Invite sent to @${user.username} — they must Accept."
        statusText.value = "Invite sent to @${user.username}."
        // Resets the search field and its results once the user has been handled.
        inviteQuery.value = ""; inviteResults.value = emptyList()
        actionBusy.value = false; return
    }
    // 2) Fallback: direct add.
    val add = repo.addGroupMember(groupId, user.username, token)
    if (add is SimpleResult.Failure) {
        inviteLocalStatus.value = null
        // Only the direct add's error is shown; the invite's outcome is dropped.
        errorText.value = "Couldn't add @${user.username} (${add.error})."
        actionBusy.value = false; return
    }
    // Direct add succeeded: reload the group and rekey.
    inviteLocalStatus.value = "Added @${user.username}."
    statusText.value = "Added @${user.username}."
    inviteQuery.value = ""; inviteResults.value = emptyList()
    // reload runs before forceRekey.
    reload(token, repo, groupId, context, myUsername, stickyAdmin, info, members, joinRequests, nameField, descField, errorText, loading)
    forceRekey(token, repo, groupId, myUsername, context, rekeyBusy, statusText, errorText, true)
    actionBusy.value = false
}
