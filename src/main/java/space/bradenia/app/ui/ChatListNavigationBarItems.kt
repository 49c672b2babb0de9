/*
 * Builds the four bottom navigation bar entries for the home chat list. Chats and Groups read and
 * write the caller-owned tab state, so tapping one changes which tab is shown and moves the
 * highlight to it. Friends and Settings only run their callbacks. The caller creates the object
 * with its callbacks and state, then calls it with the navigation bar's RowScope so the items are
 * laid out in that row.
 */
package space.bradenia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ChatListNavigationBarItems(
    private val onOpenFriends: () -> Unit,
    private val onOpenSettings: () -> Unit,
    private val tab: MutableState<HomeTab>
) {
    @Composable
    operator fun invoke(navigationBar: RowScope) {
        // NavigationBarItem is an extension on RowScope, so it can only be called with the given
        // scope as receiver.
        with(navigationBar) {
            NavigationBarItem(
                selected = tab.value == HomeTab.CHATS,
                onClick = { tab.value = HomeTab.CHATS },
                icon = { Icon(Icons.Outlined.ChatBubbleOutline, contentDescription = null) },
                label = { Text("Chats") }
            )
            NavigationBarItem(
                selected = tab.value == HomeTab.GROUPS,
                onClick = { tab.value = HomeTab.GROUPS },
                icon = { Icon(Icons.Default.Forum, contentDescription = null) },
                label = { Text("Groups") }
            )
            // This item and Settings always pass selected = false, because they open another
            // screen rather than changing tab.
            NavigationBarItem(
                selected = false,
                onClick = onOpenFriends,
                icon = { Icon(Icons.Default.People, contentDescription = null) },
                label = { Text("Friends") }
            )
            NavigationBarItem(
                selected = false,
                onClick = onOpenSettings,
                icon = { Icon(Icons.Default.Settings, contentDescription = null) },
                label = { Text("Settings") }
            )
        }
    }
}
