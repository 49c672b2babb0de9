/*
 * Renders a full-width "Show more" button inside a lazy list item. Each tap launches loadSuggested
 * in the caller's coroutine scope. That call fetches the next page and writes the result into the
 * three caller-owned states: offset, hasMore and the suggestion list.
 */
package space.bradenia.app.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import space.bradenia.app.data.DiscoveredUser

/**
 * The click lambda is remembered and rebuilt only when scope or context changes. It keeps using
 * the state objects from the composition that created it.
 */
@Composable internal fun LazyItemScope.LoadMoreItem(scope: CoroutineScope, context: Context, suggestedOffset: MutableState<Int>, suggestedHasMore: MutableState<Boolean>, suggested: MutableState<List<DiscoveredUser>>) { val onClickLambda: () -> Unit = remember(scope, context) { { scope.launch { loadSuggested(context, suggestedOffset, suggestedHasMore, suggested) } } }; TextButton(onClick = onClickLambda, modifier = Modifier.fillMaxWidth().padding(12.dp)) { Text("Show more", color = Color(0xFF00D1FF), fontSize = 13.sp) } }
