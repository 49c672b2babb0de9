/*
 * Packages a block toggle as a no-argument function object, so it can serve as a click handler.
 */
package space.bradenia.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import space.bradenia.app.data.DiscoveredUser

private class ToggleBlockAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val user: DiscoveredUser,
    private val tab: MutableState<PeopleTab>,
    private val blocked: MutableState<List<DiscoveredUser>>,
) : () -> Unit {
    override fun invoke() {
        // Each call starts a separate coroutine in the given scope.
        scope.launch { toggleBlock(context, user, tab, blocked) }
    }
}
