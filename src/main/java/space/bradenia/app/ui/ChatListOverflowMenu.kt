/*
 * Builds the chat list's overflow dropdown entries from callbacks and shared Compose state held by
 * the caller. Entries write to overflowMenu and showScanSheet. Each recomposition reads tab and
 * pendingInviteCount to decide which entries appear. A private composable draws the invitations
 * label with its count badge.
 */
package space.bradenia.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Badge
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Overflow menu entries of the chat list. Every entry closes the menu first; the
 * group entries are shown on the groups tab, the people entry on the other tabs.
 */
internal class ChatListOverflowMenu(
    private val onOpenUtilities: () -> Unit,
    private val onOpenPrabhLab: () -> Unit,
    private val onJoinGroup: () -> Unit,
    private val onCreateGroup: () -> Unit,
    private val onOpenGroupInvites: () -> Unit,
    private val onOpenPeople: () -> Unit,
    private val overflowMenu: MutableState<Boolean>,
    private val showScanSheet: MutableState<Boolean>,
    private val tab: MutableState<HomeTab>,
    private val pendingInviteCount: MutableState<Int>
) {
    /**
     * The invoke operator lets an instance be called like a composable inside a dropdown's content
     * lambda. Because tab and pendingInviteCount are read here, a change to either recomposes the
     * menu and can change its entry list.
     */
    @Composable
    operator fun invoke(
        dropdownMenuScope: ColumnScope
    ) {
        DropdownMenuItem(
            text = { Text("Utilities") },
            onClick = {
                    overflowMenu.value = false
                    onOpenUtilities()
                },
            leadingIcon = { Icon(Icons.Default.Build, contentDescription = null) }
        )
        DropdownMenuItem(
            text = { Text("Prabh Lab") },
            onClick = {
                    overflowMenu.value = false
                    onOpenPrabhLab()
                },
            leadingIcon = { Icon(Icons.Default.Star, contentDescription = null) }
        )
        // Scan runs no callback; it only sets showScanSheet to true, so the sheet itself depends
        // on whatever code observes that flag.
        DropdownMenuItem(
            text = { Text("Scan") },
            onClick = {
                    overflowMenu.value = false
                    showScanSheet.value = true
                },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) }
        )
        // Three entries always show. On GROUPS, join and create are added, plus at most one
        // invitations entry; for example, GROUPS with 2 pending invites gives six entries, while
        // any other tab gives four.
        if (tab.value == HomeTab.GROUPS) {
            DropdownMenuItem(
                text = { Text("Join group") },
                onClick = {
                    overflowMenu.value = false
                    onJoinGroup()
                },
                leadingIcon = { Icon(Icons.Default.Add, contentDescription = null) }
            )

            DropdownMenuItem(
                text = { Text("Create group") },
                onClick = {
                    overflowMenu.value = false
                    onCreateGroup()
                },
                leadingIcon = { Icon(Icons.Default.Create, contentDescription = null) }
            )

            // With a count of zero or below, the invitations entry is left out entirely rather
            // than shown with an empty badge.
            if (pendingInviteCount.value > 0) {
                DropdownMenuItem(
                    text = { PendingInviteBadge(pendingInviteCount) },
                    onClick = {
                        overflowMenu.value = false
                        onOpenGroupInvites()
                    },
                    leadingIcon = { Icon(Icons.Default.Email, contentDescription = null) }
                )
            }
        } else {
            DropdownMenuItem(
                text = { Text("People") },
                onClick = {
                    overflowMenu.value = false
                    onOpenPeople()
                },
                leadingIcon = { Icon(Icons.Default.Person, contentDescription = null) }
            )
        }
    }
}

/**
 * Takes the state holder rather than an Int, so the badge text reads the current value whenever it
 * composes.
 */
@Composable
private fun PendingInviteBadge(pendingInviteCount: MutableState<Int>) {
    Box {
        Text("Invitations")
        // The Box scope's align places the badge at the top-right corner, over the label text.
        Badge(modifier = Modifier.align(Alignment.TopEnd)) {
            // The count is shown as plain decimal with no cap, so 12 pending shows "12".
            Text(pendingInviteCount.value.toString())
        }
    }
}
