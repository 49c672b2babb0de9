package space.bradenia.app.ui

import android.content.Context
import space.bradenia.app.data.GroupChatRepository

internal suspend fun regenerateJoinCodeAndReload(
    repo: GroupChatRepository,
    groupId: String,
    token: String,
    actionBusy: androidx.compose.runtime.MutableState<Boolean>,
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
    actionBusy.value = true
    val newCode = repo.regenerateJoinCode(groupId, token)
    when (newCode) {
        null -> errorText.value = "Couldn't regenerate code."
        else -> statusText.value = "New join code created."
    }
    if (newCode != null) {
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
    actionBusy.value = false
}
