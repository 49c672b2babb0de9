/*
 * Draws the body of the home screen for the active tab: a loading skeleton, an empty state with
 * calls to action, or a lazy list of chat or group rows. The caller builds ChatListTabContent with
 * its list states, pre-sorted rows and navigation callbacks, then calls invoke with the tab to
 * draw. Whether to show a skeleton or an empty state depends on the chats, groups and loading
 * states and on ChatListCache.hasLoadedOnce. The rows themselves come from sortedChats and
 * sortedGroups. Tapping a row passes its username or group id back through onOpenChat or
 * onOpenGroup.
 */
package space.bradenia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import space.bradenia.app.data.ChatListCache
import space.bradenia.app.data.ChatRepository
import space.bradenia.app.data.GroupSummary
import space.bradenia.app.ui.theme.BradeniaColors

/**
 * Holds the home screen's list state and navigation callbacks; invoke draws the body for the
 * active tab. Emptiness is judged on the chats and groups states, while the rows come from
 * sortedChats and sortedGroups.
 */
internal class ChatListTabContent(
    val boxScope: BoxScope,
    val sortedChats: List<ChatRepository.ChatListItem>,
    val pinnedKeys: State<Set<String>>,
    val onOpenChat: (String) -> Unit,
    val sortedGroups: List<GroupSummary>,
    val onOpenGroup: (String) -> Unit,
    val chats: MutableState<List<ChatRepository.ChatListItem>>,
    val groups: MutableState<List<GroupSummary>>,
    val loading: MutableState<Boolean>,
    val onOpenPeople: () -> Unit,
    val onOpenSettings: () -> Unit,
    val onCreateGroup: () -> Unit,
) {

    /**
     * The skeleton check comes first and covers both tabs, so it applies only when both lists are
     * empty. For example, chats and groups empty, loading false and hasLoadedOnce false gives the
     * skeleton. On the groups tab with no groups but some chats, the skeleton is skipped and the
     * groups empty state shows instead. The animatedContentScope parameter is not read here.
     */
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        activeTab: HomeTab
    ) {
        // Loading skeleton while nothing is shown yet and either a load is
        // running or the chat list has never been loaded.
        if (chats.value.isEmpty() && groups.value.isEmpty() && (loading.value || !ChatListCache.hasLoadedOnce)) {
            SkeletonChatList()
            // Returning early keeps any tab content from drawing under the skeleton.
            return
        }

        if (activeTab == HomeTab.CHATS) {
            // Without the hasLoadedOnce check, an empty chat list that has not loaded yet
            // (reachable here when groups are non-empty) would show the welcome text too early. In
            // that case it falls through to a list drawn from sortedChats instead.
            if (chats.value.isEmpty() && ChatListCache.hasLoadedOnce) {
                // Empty state with calls to action.
                Column(
                    modifier = with(boxScope) { Modifier.align(Alignment.Center) }
                        .padding(24.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The column is centred in the parent box through boxScope and scrolls
                    // vertically, so the texts and buttons stay reachable on short screens.
                    Text(
                        "Your private space",
                        style = MaterialTheme.typography.headlineSmall,
                        color = BradeniaColors.Brand,
                        textAlign = TextAlign.Center
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Private, end-to-end encrypted messaging. No phone number required.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = Color.Gray,
                        textAlign = TextAlign.Center
                    )
                    Spacer(Modifier.height(20.dp))
                    // The primary action goes to people search, and the outlined button below goes
                    // to settings. Both buttons span the padded column width.
                    Button(
                        onClick = onOpenPeople,
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Find friends") }
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(
                        onClick = onOpenSettings,
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Open settings") }
                    Spacer(Modifier.height(16.dp))
                    Text(
                        "Tip: open Settings → share your profile link or QR so friends can find you.",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color.Gray,
                        textAlign = TextAlign.Center
                    )
                }
            } else {
                // Chat list, keyed by username.
                LazyColumn(contentPadding = PaddingValues(vertical = 4.dp)) {
                    // Each username must be unique across sortedChats, because a LazyColumn
                    // rejects duplicate keys. Stable keys also keep each row's state attached to
                    // the same chat when the order changes. The single "chat" content type lets
                    // rows reuse each other's compositions.
                    items(
                        sortedChats,
                        key = { it.username },
                        contentType = { "chat" }
                    ) { c ->
                        ChatItem(
                            chat = c,
                            pinnedKeys = pinnedKeys,
                            onClick = { onOpenChat(c.username) }
                        )
                    }
                }
            }
        } else {
            // This branch covers every tab other than CHATS, but only GROUPS gets the empty view.
            // Unlike the chats branch, it does not check hasLoadedOnce.
            if (activeTab == HomeTab.GROUPS && groups.value.isEmpty()) {
                // Unlike the chats empty state, this column does not scroll.
                Column(
                    modifier = with(boxScope) { Modifier.align(Alignment.Center) }
                        .padding(24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("No groups yet.", textAlign = TextAlign.Center)
                    Spacer(Modifier.height(12.dp))
                    // Creating a group is handed off entirely to the onCreateGroup callback.
                    Button(
                        onClick = onCreateGroup
                    ) { Text("Create group") }
                }
            } else {
                LazyColumn(contentPadding = PaddingValues(vertical = 4.dp)) {
                    // Group rows are keyed by groupId, which must be unique within sortedGroups,
                    // and no content type is set.
                    items(
                        sortedGroups,
                        key = { it.groupId }
                    ) { g ->
                        GroupListItem(g, pinnedKeys = pinnedKeys) { onOpenGroup(g.groupId) }
                    }
                }
            }
        }
    }
}
