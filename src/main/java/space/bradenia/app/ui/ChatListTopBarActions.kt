/*
 * Supplies the chat list's top-bar actions: a contacts button and an overflow menu anchored beside
 * it. Whether the menu is open lives in the caller-owned overflowMenu state rather than local
 * state. That same state is handed, with the scan-sheet, tab and invite-count states and the
 * callbacks, to ChatListOverflowMenu, which fills the dropdown. The object is called with a
 * RowScope from the top bar.
 */
package space.bradenia.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.People
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal class ChatListTopBarActions(
    private val onOpenPeople: () -> Unit,
    private val overflowMenu: MutableState<Boolean>,
    private val onOpenUtilities: () -> Unit,
    private val onOpenPrabhLab: () -> Unit,
    private val onJoinGroup: () -> Unit,
    private val onCreateGroup: () -> Unit,
    private val onOpenGroupInvites: () -> Unit,
    private val showScanSheet: MutableState<Boolean>,
    private val tab: MutableState<HomeTab>,
    private val pendingInviteCount: MutableState<Int>
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Delegating to overflowMenu means reading or setting menuExpanded goes straight to the
        // shared state, so any other holder of that state sees the same open flag.
        var menuExpanded by overflowMenu
        IconButton(onClick = onOpenPeople) {
            Icon(Icons.Outlined.People, contentDescription = "Contacts")
        }
        // The overflow menu is anchored to the box around its button.
        Box {
            IconButton(onClick = { menuExpanded = true }) {
                Icon(Icons.Default.MoreVert, contentDescription = "Menu")
            }
            // A tap outside the menu or the back key calls onDismissRequest, which sets the shared
            // flag back to false.
            DropdownMenu(
                expanded = menuExpanded,
                onDismissRequest = { menuExpanded = false },
            ) {
                // A fresh ChatListOverflowMenu is built on each recomposition and called with the
                // dropdown's ColumnScope. Its arguments are positional, so their order must match
                // its constructor.
                ChatListOverflowMenu(
                    onOpenUtilities, onOpenPrabhLab, onJoinGroup, onCreateGroup, onOpenGroupInvites,
                    onOpenPeople, overflowMenu, showScanSheet, tab, pendingInviteCount,
                )(this)
            }
        }
    }
}
