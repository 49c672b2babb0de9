/*
 * Blocks or unblocks a user, choosing the action by the current people tab, and refreshes the
 * blocked list when that tab is showing.
 */
package space.bradenia.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import space.bradenia.app.data.DiscoveredUser
import space.bradenia.app.data.SimpleResult
import space.bradenia.app.data.SocialRepository

/**
 * Tab is read again after the request returns. Only a successful result on BLOCKED reloads the
 * list; failures change no state.
 */
internal suspend fun toggleBlock(context: Context, user: DiscoveredUser, tab: MutableState<PeopleTab>, blocked: MutableState<List<DiscoveredUser>>) { val r = if (tab.value == PeopleTab.BLOCKED) SocialRepository.unblockUser(context, user.username) else SocialRepository.blockUser(context, user.username); if (r is SimpleResult.Success) { if (tab.value == PeopleTab.BLOCKED) blocked.value = SocialRepository.getBlocked(context) } }
