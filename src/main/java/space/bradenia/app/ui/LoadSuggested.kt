package space.bradenia.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import space.bradenia.app.data.DiscoveredUser
import space.bradenia.app.data.SocialRepository

// Appends the next page of suggestions, skipping users already shown; a short page ends paging.
suspend fun loadSuggested(context: Context, offset: MutableState<Int>, hasMore: MutableState<Boolean>, suggested: MutableState<List<DiscoveredUser>>) { val more = SocialRepository.getSuggestedUsers(context, offset.value, 15); if (more.isEmpty()) hasMore.value = false else { val existing = suggested.value.map { it.username }.toSet(); val deduped = more.filter { it.username !in existing }; suggested.value = suggested.value + deduped; offset.value += more.size; if (more.size < 15) hasMore.value = false } }
