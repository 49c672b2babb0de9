package space.bradenia.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import space.bradenia.app.data.GroupChatRepository
import space.bradenia.app.data.SimpleResult

internal suspend fun declineJoinRequestAndReload(
    repo: GroupChatRepository,
    req: GroupChatRepository.JoinRequest,
    token: String,
    actionBusy: MutableState<Boolean>,
    statusText: MutableState<String?>,
    groupId: String,
    context: Context,
    myUsername: String?,
    stickyAdmin: MutableState<Boolean>,
    info: MutableState<GroupChatRepository.GroupInfo?>,
    members: MutableState<List<GroupChatRepository.GroupMemberSummary>>,
    joinRequests: MutableState<List<GroupChatRepository.JoinRequest>>,
    nameField: MutableState<String>,
    descField: MutableState<String>,
    errorText: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    actionBusy.value = true
    when (val d = repo.respondJoinRequest(req.requestId, false, token)) {
        is SimpleResult.Success -> {
            statusText.value = "Declined @${req.username}."
            reload(
                token = token,
                repo = repo,
                groupId = groupId,
                context = context,
                myUsername = myUsername,
                stickyAdmin = stickyAdmin,
                info = info,
                members = members,
                joinRequests = joinRequests,
                nameField = nameField,
                descField = descField,
                errorText = errorText,
                loading = loading,
            )
        }
        is SimpleResult.Failure -> errorText.value = "Decline failed (${d.error})."
    }
    actionBusy.value = false
}
