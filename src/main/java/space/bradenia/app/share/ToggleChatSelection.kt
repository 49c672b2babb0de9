package space.bradenia.app.share

import androidx.compose.runtime.MutableState
import space.bradenia.app.data.ChatRepository

private inline fun ToggleChatSelection(
    on: Boolean,
    chat: ChatRepository.ChatListItem,
    selectedUsers: MutableState<Set<String>>,
) {
    // When on is true the username is removed, otherwise added. Adding one already present or
    // removing one absent leaves the set unchanged.
    selectedUsers.value = if (on) selectedUsers.value - chat.username else selectedUsers.value + chat.username
}
