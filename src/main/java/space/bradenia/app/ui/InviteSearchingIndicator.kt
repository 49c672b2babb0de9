/*
 * Shows an 18dp spinner with a 2dp stroke while inviteSearching is true and draws nothing
 * otherwise. It reads the state's value, so it recomposes when searchInvites changes the flag.
 */
package space.bradenia.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun InviteSearchingIndicator(inviteSearching: MutableState<Boolean>) {
    if (inviteSearching.value) {
        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
    }
}
