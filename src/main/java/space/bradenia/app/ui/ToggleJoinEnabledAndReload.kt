package space.bradenia.app.ui

import android.content.Context
import space.bradenia.app.data.GroupChatRepository

internal suspend fun toggleJoinEnabledAndReload(
    repo: GroupChatRepository,
    groupId: String,
    enabled: Boolean,
    token: String,
    prev: GroupChatRepository.GroupInfo,
    inviteLocalStatus: androidx.compose.runtime.MutableState<String?>,
    statusText: androidx.compose.runtime.MutableState<String?>,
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
    when (repo.toggleJoinEnabled(groupId, enabled, token)) {
        null -> {
            info.value = prev
            errorText.value = "Couldn't update join setting."
        }
        else -> {
            inviteLocalStatus.value = null
            statusText.value = if (enabled) "Join code enabled \u2014 share QR or code." else "Join code disabled."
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
    }
}
