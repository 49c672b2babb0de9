/*
 * Looks up users for the invite picker after a short wait. It stores only matches that are neither
 * current group members nor the caller.
 */
package space.bradenia.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

import space.bradenia.app.data.DiscoveredUser
import space.bradenia.app.data.GroupChatRepository
import space.bradenia.app.data.SocialRepository

internal suspend fun searchInvites(
    context: Context, q: String,
    inviteSearching: MutableState<Boolean>,
    members: MutableState<List<GroupChatRepository.GroupMemberSummary>>,
    myUsername: String,
    inviteResults: MutableState<List<DiscoveredUser>>,
) {
    inviteSearching.value = true
    // The member set is built after this 280 ms wait, so it reflects the members at query time.
    delay(280)  // debounce
    val memberSet = members.value.map { it.username }.toSet()
    // Any exception gives an empty list, so a failed search looks the same as no matches and still
    // clears inviteSearching.
    val found = try {
        SocialRepository.searchUsers(context, q.trim())
            .filter { it.username !in memberSet && it.username != myUsername }
    } catch (e: Exception) { emptyList() }
    inviteResults.value = found
    inviteSearching.value = false
}
