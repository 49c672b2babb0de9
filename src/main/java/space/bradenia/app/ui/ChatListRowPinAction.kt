package space.bradenia.app.ui

import android.content.Context

import space.bradenia.app.data.ChatRepository
import space.bradenia.app.data.PinnedChatsRepository

internal suspend fun chatListRowPinAction(
    isPinned: Boolean,
    context: Context,
    chat: ChatRepository.ChatListItem,
) {
    // Toggles the pin state, so isPinned must be the row's current state, not the wanted one.
    if (isPinned) {
        PinnedChatsRepository.unpin(context, chat.username)
    } else {
        // A chat row is a one-to-one chat, so isGroup is false.
        PinnedChatsRepository.pin(context, chat.username, false)
    }
}
