package space.bradenia.app.ui

import android.content.Context
import space.bradenia.app.data.GroupChatRepository
import space.bradenia.app.data.SimpleResult

internal suspend fun declineJoinRequestAndReload(
    repo: GroupChatRepository,
    req: GroupChatRepository.JoinRequest,
    token: String,
    actionBusy: androidx.compose.runtime.MutableState<Boolean>,
    statusText: androidx.compose.runtime.MutableState<String?>,
    groupId: String,
    context: Context,
    myUsername: String?,
    stickyAdmin: androidx.compose.runtime.MutableState<Boolean>,
    info: androidx.compose.runtime.MutableState<GroupChatRepository.GroupInfo?>,
    members: androidx.compose.runtime.MutableState<List<GroupChatRepository.GroupMemberSummary>>,
    joinRequests: androidx.compose.runtime.MutableState<List<GroupChatRepository.JoinRequest>>,
    nameField: androidx.compose.runtime.MutableState<String>,
    descField: androidx.compose.runtime.MutableState<String>,
    errorText: androidx.compose.runtime.MutableState<String?>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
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
