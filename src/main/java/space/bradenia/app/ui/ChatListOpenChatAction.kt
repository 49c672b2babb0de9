package space.bradenia.app.ui

import space.bradenia.app.data.ChatRepository

/**
 * Click handler that opens one chat, passing its username.
 */
internal class ChatListOpenChatAction(
    private val onOpenChat: (String) -> Unit,
    private val chat: ChatRepository.ChatListItem
) : () -> Unit {
    override fun invoke() {
        onOpenChat(chat.username)
    }
}
