package space.bradenia.app.ui

import space.bradenia.app.data.GroupSummary

/**
 * Click handler that opens one group, passing its groupId.
 */
internal class ChatListOpenGroupAction(
    private val onOpenGroup: (String) -> Unit,
    private val group: GroupSummary
) : () -> Unit {
    override fun invoke() {
        onOpenGroup(group.groupId)
    }
}
