/*
 * Draws one group invite as a padded column: group name, inviter handle, an optional error line
 * and a row of two equally weighted buttons. Join and decline handlers come from JoinInviteAction
 * and DeclineInviteAction, cached with remember. Both get the caller-owned busyId, so a non-null
 * busy id disables the buttons of every card holding the same state. The error text lives in the
 * shared errorState too, which is why it is filtered by invite id before display. The decline
 * action also receives the invite list and loading flag.
 */
package space.bradenia.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import space.bradenia.app.data.GroupChatRepository

/** Content of one invite card: group name, inviter, the invite's error and the join/decline buttons. */
@Composable
internal fun ColumnScope.GroupInviteCardContent(
    invite: GroupChatRepository.GroupInvite,
    errorState: MutableState<String?>,
    busyId: MutableState<Long?>,
    scope: CoroutineScope,
    repo: GroupChatRepository,
    context: Context,
    onJoinedGroup: (String) -> Unit,
    token: String,
    invites: MutableState<List<GroupChatRepository.GroupInvite>>,
    loading: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = invite.groupName,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = "Invited by @${invite.invitedBy}",
            style = MaterialTheme.typography.bodySmall,
        )
        // Reading both values during composition subscribes this card to them, so it recomposes
        // whenever either state changes.
        val error = errorState.value
        val busyInviteId = busyId.value
        // The error is only shown on the card whose invite is the busy one.
        if (error != null && busyInviteId == invite.inviteId) {
            Text(
                text = error,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(modifier = Modifier.height(12.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The action is rebuilt when one of these keys changes, a new token included.
            val joinAction =
                remember(scope, token, invite, repo, context, onJoinedGroup) {
                    JoinInviteAction(
                        scope = scope,
                        token = token,
                        invite = invite,
                        repo = repo,
                        context = context,
                        onJoinedGroup = onJoinedGroup,
                        busyId = busyId,
                        errorState = errorState,
                    )
                }
            Button(
                onClick = joinAction,
                modifier = Modifier.weight(1f),
                enabled = busyId.value == null,
            ) {
                JoinButtonLabel(invite = invite, busyId = busyId)
            }
            val declineAction =
                remember(scope, token, invite, repo) {
                    DeclineInviteAction(
                        scope = scope,
                        token = token,
                        invite = invite,
                        repo = repo,
                        busyId = busyId,
                        invites = invites,
                        loading = loading,
                    )
                }
            OutlinedButton(
                onClick = declineAction,
                modifier = Modifier.weight(1f),
                enabled = busyId.value == null,
            ) {
                DeclineButtonLabel()
            }
        }
    }
}
