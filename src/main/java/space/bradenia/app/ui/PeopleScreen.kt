/*
 * Shows a people screen with four tabs (search, suggestions, friends, blocked) that lists users
 * from SocialRepository and lets the user message, friend, unfriend, block or unblock them.
 * PeopleScreen owns all list state. A LaunchedEffect keyed on the tab loads that tab's list
 * through refreshCurrentTab, and a second effect keyed on the query runs the debounced search.
 * Every row is drawn by PersonRow, whose callbacks call the repository and then reload the
 * affected list. reloadFriends writes both the friends list and the username set that drives the
 * add-friend icon, and the Recent profiles list is read from SearchHistoryCache, which the search
 * effect also fills.
 */
package space.bradenia.app.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import space.bradenia.app.data.DiscoveredUser
import space.bradenia.app.data.SearchHistoryCache
import space.bradenia.app.data.SocialRepository
import space.bradenia.app.ui.theme.BradeniaColors

/**
 * onOpenChat receives a username from a row, an avatar or a recent profile, and onBack is wired to
 * the top bar's back icon.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PeopleScreen(
    onOpenChat: (String) -> Unit,
    onBack: () -> Unit,
    // Lets other places deep-link a specific tab.
    initialTab: String = PeopleTab.SEARCH.name,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // initialTab is matched case-sensitively against the enum names, and any other value falls
    // back to SEARCH, so "FRIENDS" opens Friends while "friends" opens Search. Because remember
    // has no key, a later change to initialTab is ignored.
    var tab by remember { mutableStateOf(PeopleTab.entries.firstOrNull { it.name == initialTab } ?: PeopleTab.SEARCH) }
    var query by remember { mutableStateOf("") }
    var searchResults by remember { mutableStateOf<List<DiscoveredUser>>(emptyList()) }
    // The three suggestion states are held as objects too, for LoadMoreItem's "Show more".
    val suggestedState = remember { mutableStateOf<List<DiscoveredUser>>(emptyList()) }
    var suggested by suggestedState
    // Tracks how many rows of `suggested` have already been loaded, so
    // "Show more" knows the next page to fetch.
    val suggestedOffsetState = remember { mutableStateOf(0) }
    var suggestedOffset by suggestedOffsetState
    val suggestedHasMoreState = remember { mutableStateOf(true) }
    // This delegate is read-only, so writes go through suggestedHasMoreState.value, as in
    // refreshCurrentTab.
    val suggestedHasMore by suggestedHasMoreState
    var friends by remember { mutableStateOf<List<DiscoveredUser>>(emptyList()) }
    var blocked by remember { mutableStateOf<List<DiscoveredUser>>(emptyList()) }
    // The add-friend icon compares against this so it reflects confirmed state.
    var friendUsernames by remember { mutableStateOf(setOf<String>()) }
    var loading by remember { mutableStateOf(false) }

    // This is declared as a local suspend function so it can assign the screen's state directly,
    // and it is called only from the tab effect below.
    suspend fun refreshCurrentTab() {
        when (tab) {
            PeopleTab.SUGGESTED -> {
                // The first page is always 15 rows from offset 0, so a refresh discards any pages
                // loaded through "Show more" and resets the offset and the has-more flag to match.
                suggested = SocialRepository.getSuggestedUsers(context, 0, 15)
                suggestedOffset = 15
                suggestedHasMoreState.value = true
            }
            // Friends goes through reloadFriends so the list and the username set are replaced
            // together from a single fetch.
            PeopleTab.FRIENDS -> reloadFriends(context, { friends = it }, { friendUsernames = it })
            PeopleTab.BLOCKED -> blocked = SocialRepository.getBlocked(context)
            PeopleTab.SEARCH -> Unit
        }
        // The set is also loaded when another tab opens first, so add-friend icons on Search or
        // Suggestions rows are correct. While the set stays empty, for example for a user with no
        // friends, this extra fetch repeats on every tab switch.
        if (friendUsernames.isEmpty() && tab != PeopleTab.FRIENDS) {
            reloadFriends(context, { friends = it }, { friendUsernames = it })
        }
    }

    // Keyed on tab, so switching tabs cancels an unfinished refresh and starts the new tab's load,
    // which sets loading again before it runs.
    LaunchedEffect(tab) {
        loading = true
        refreshCurrentTab()
        loading = false
    }

    // Debounced search — Search tab only.
    LaunchedEffect(query) {
        // The query field exists only on the Search tab, so this guard matters only when a query
        // change lands while another tab is selected.
        if (tab != PeopleTab.SEARCH) return@LaunchedEffect
        if (query.isBlank()) {
            searchResults = emptyList()
            return@LaunchedEffect
        }
        // Each keystroke changes query, which cancels the previous effect during this delay, so
        // typing "an" then "ann" within 200 ms sends only the "ann" search.
        delay(200)
        // The query is trimmed before sending, so "  ann " searches for "ann", while a query of
        // only spaces was already caught by isBlank above.
        searchResults = SocialRepository.searchUsers(context, query.trim())
        // Record every result we fetched as a recent viewed profile, so
        // it shows up in the "Recent profiles" list below.
        searchResults.forEach { SearchHistoryCache.addFromDiscovered(context, it) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("People") },
                navigationIcon = { BackNavigationIcon(onBack) },
            )
        },
        containerColor = BradeniaColors.ChatBg,
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The ordinal works as the tab index because the tabs are emitted in PeopleTab.entries
            // order.
            ScrollableTabRow(selectedTabIndex = tab.ordinal) {
                PeopleTab.entries.forEach { t ->
                    Tab(
                        selected = tab == t,
                        onClick = { tab = t },
                        text = { Text(
                            when (t) {
                                PeopleTab.SEARCH -> "Search"
                                PeopleTab.SUGGESTED -> "Suggestions"
                                PeopleTab.FRIENDS -> "Friends"
                                PeopleTab.BLOCKED -> "Blocked"
                            }
                        ) },
                    )
                }
            }

            if (tab == PeopleTab.SEARCH) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    label = { Text("Search by username") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                )
                // Recent profiles — only shown while the query box is empty.
                if (query.isBlank()) {
                    // This remember sits inside the blank-query branch, so it is forgotten once
                    // text is typed and re-read when the box is cleared. That way profiles
                    // recorded by a search appear afterwards.
                    val recentProfiles = remember { mutableStateOf(SearchHistoryCache.recentProfiles(context)) }
                    if (recentProfiles.value.isNotEmpty()) {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text("Recent profiles", style = MaterialTheme.typography.labelMedium)
                            // Both the cache and the remembered copy are cleared, because the copy
                            // is not re-read from the cache while it stays in composition.
                            TextButton(onClick = { SearchHistoryCache.clearAll(context); recentProfiles.value = emptyList() }) {
                                Text("Clear all")
                            }
                        }
                        recentProfiles.value.forEach { p ->
                            ListItem(
                                headlineContent = { Text(p.displayName.ifBlank { "@${p.username}" }) },
                                supportingContent = { Text("@${p.username}") },
                                trailingContent = {
                                    IconButton(onClick = {
                                        SearchHistoryCache.removeProfile(context, p.username)
                                        recentProfiles.value = recentProfiles.value.filterNot { it.username.equals(p.username, true) }
                                    }) { Icon(Icons.Filled.Close, contentDescription = "Remove") }
                                },
                                modifier = Modifier.clickable { onOpenChat(p.username) },
                            )
                        }
                    }
                }
            }

            // On the Search tab these results render below the field and any recent profiles.
            val displayed = when (tab) {
                PeopleTab.SEARCH -> searchResults
                PeopleTab.SUGGESTED -> suggested
                PeopleTab.FRIENDS -> friends
                PeopleTab.BLOCKED -> blocked
            }

            // The spinner replaces the whole list area while a tab loads, even if that tab already
            // holds rows from an earlier load.
            if (loading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else if (displayed.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        when (tab) {
                            // Search distinguishes an empty box from a query that returned
                            // nothing.
                            PeopleTab.SEARCH -> if (query.isBlank()) "Type a username to search." else "No matches."
                            PeopleTab.SUGGESTED -> "No suggestions right now."
                            PeopleTab.FRIENDS -> "No friends yet."
                            PeopleTab.BLOCKED -> "Nobody blocked."
                        }
                    )
                }
            } else {
                LazyColumn {
                    // Rows are keyed by username, so usernames must be unique within one list,
                    // because LazyColumn rejects duplicate keys. The key also keeps each row's
                    // identity across reloads.
                    items(displayed, key = { it.username }) { person ->
                        PersonRow(
                            user = person,
                            isFriend = person.username in friendUsernames,
                            showBlockedActions = tab == PeopleTab.BLOCKED,
                            onMessage = { onOpenChat(person.username) },
                            onToggleFriend = {
                                scope.launch {
                                    // The choice uses the friend set as it stands when the
                                    // coroutine runs, matching the icon the user tapped.
                                    if (person.username in friendUsernames) {
                                        SocialRepository.removeFriend(context, person.username)
                                    } else {
                                        SocialRepository.addFriend(context, person.username)
                                    }
                                    // One fetch refreshes both the Friends list and the icon state
                                    // on whatever tab is showing.
                                    reloadFriends(context, { friends = it }, { friendUsernames = it })
                                }
                            },
                            onToggleBlock = {
                                scope.launch {
                                    // The Blocked tab shows only an Unblock button, so there this
                                    // callback always unblocks, and elsewhere it always blocks.
                                    if (tab == PeopleTab.BLOCKED) SocialRepository.unblockUser(context, person.username)
                                    else SocialRepository.blockUser(context, person.username)
                                    when (tab) {
                                        PeopleTab.BLOCKED -> blocked = SocialRepository.getBlocked(context)
                                        PeopleTab.FRIENDS -> reloadFriends(context, { friends = it }, { friendUsernames = it })
                                        // Search and Suggestions lists are not reloaded, so a
                                        // newly blocked user stays visible until the next search
                                        // or tab refresh.
                                        PeopleTab.SUGGESTED, PeopleTab.SEARCH -> Unit
                                    }
                                }
                            },
                        )
                    }

                    // The load-more row is the last lazy item and appears only on Suggestions
                    // while more pages are expected.
                    if (tab == PeopleTab.SUGGESTED && suggestedHasMore) {
                        // loadSuggested skips users already shown (rows are keyed by username)
                        // and ends paging on a short page.
                        item { LoadMoreItem(scope, context, suggestedOffsetState, suggestedHasMoreState, suggestedState) }
                    }
                }
            }
        }
    }
}

/**
 * This is a top-level function that cannot see the screen's state, so it takes setter lambdas, and
 * each caller passes writers for its own friends and friendUsernames.
 */
private suspend fun reloadFriends(
    context: Context,
    setFriends: (List<DiscoveredUser>) -> Unit,
    setUsernames: (Set<String>) -> Unit,
) {
    val list = SocialRepository.getFriends(context)
    setFriends(list)
    // The set is derived from the same fetched list, for example friends alice and bob give
    // {"alice", "bob"}, so the two never come from different fetches.
    setUsernames(list.map { it.username }.toSet())
}

/**
 * This draws one user row. Both the avatar and the name column open the chat, and the trailing
 * actions depend on showBlockedActions.
 */
@Composable
private fun PersonRow(
    user: DiscoveredUser,
    isFriend: Boolean,
    showBlockedActions: Boolean,
    onMessage: () -> Unit,
    onToggleFriend: () -> Unit,
    onToggleBlock: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.clickable(onClick = onMessage), contentAlignment = Alignment.TopStart) {
            AvatarView(user.avatar, user.avatarPhotoUrl, user.displayName, 44.dp)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f).clickable(onClick = onMessage)) {
            Text(user.displayName, style = MaterialTheme.typography.bodyLarge)
            Text("@${user.username}", style = MaterialTheme.typography.bodySmall)
        }
        // On the Blocked tab the friend and block icons are replaced by a single Unblock button,
        // which still calls onToggleBlock.
        if (showBlockedActions) {
            TextButton(onClick = onToggleBlock) { Text("Unblock") }
        } else {
            IconButton(onClick = onToggleFriend) {
                // The filled Person icon marks an existing friend and PersonAdd marks a
                // non-friend, with matching content descriptions for accessibility.
                Icon(
                    if (isFriend) Icons.Filled.Person else Icons.Filled.PersonAdd,
                    contentDescription = if (isFriend) "Remove friend" else "Add friend",
                )
            }
            IconButton(onClick = onToggleBlock) {
                Icon(Icons.Filled.Block, contentDescription = "Block user")
            }
        }
    }
}
