/*
 * Lists the user's pending group invites and lets them join or decline each one.
 * GroupInvitesScreen loads the list once through GroupChatRepository and keeps it in remembered
 * MutableState holders, along with a loading flag, the id of the invite being worked on and an
 * error message. Those holders are passed down to each card's content. JoinInviteAction and
 * DeclineInviteAction take holders of the same kinds and write to them from coroutines in the
 * screen's scope, so the list recomposes as each request finishes. Declining updates
 * ChatListCache.pendingInviteCount from the reloaded list, and a successful join hands the group
 * id to onJoinedGroup.
 */
package space.bradenia.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import space.bradenia.app.BradeniaApplication
import space.bradenia.app.data.ChatListCache
import space.bradenia.app.data.GroupChatRepository
import space.bradenia.app.data.GroupKeyAutoRotator
import space.bradenia.app.data.SessionManager
import space.bradenia.app.data.SimpleResult

/** Accepts the invite; on success the keys are set up in the background and the group opens. */
internal class JoinInviteAction(
    private val scope: CoroutineScope,
    private val token: String,
    private val invite: GroupChatRepository.GroupInvite,
    private val repo: GroupChatRepository,
    private val context: Context,
    private val onJoinedGroup: (String) -> Unit,
    private val busyId: MutableState<Long?>,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Setting the busy id before launching switches this card's Join label to a spinner on the
        // next recomposition. Clearing the old error keeps an earlier failure from showing while
        // the new request runs.
        busyId.value = invite.inviteId
        errorState.value = null
        scope.launch {
            // Accept is passed as true, and the call returns a result together with optional
            // details of the joined group.
            val (res, joined) = repo.respondGroupInvite(invite.inviteId, true, token)
            when (res) {
                is SimpleResult.Success -> {
                    // Uses the group id from the response when it is present and falls back to the
                    // id on the invite when it is null.
                    val groupId = joined?.groupId ?: invite.groupId
                    // Any exception from scheduling key rotation is dropped, so the user still
                    // reaches the group.
                    try { GroupKeyAutoRotator.requestAutoRotate(context, groupId) } catch (_: Exception) {}
                    busyId.value = null
                    // The busy id is cleared before navigating, so the screen shows no spinner if
                    // the user comes back to it.
                    onJoinedGroup(groupId)
                }
                // The busy id stays on this invite so its card shows the error.
                is SimpleResult.Failure -> errorState.value = "Couldn't join (${res.error})."
            }
        }
    }
}

/** Declines the invite, then reloads the remaining invites. */
internal class DeclineInviteAction(
    private val scope: CoroutineScope,
    private val token: String,
    private val invite: GroupChatRepository.GroupInvite,
    private val repo: GroupChatRepository,
    private val busyId: MutableState<Long?>,
    private val invites: MutableState<List<GroupChatRepository.GroupInvite>>,
    private val loading: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Nothing here touches the error state, and the response of the decline call is not
        // inspected. The list is reloaded whatever the call returned.
        busyId.value = invite.inviteId
        scope.launch {
            repo.respondGroupInvite(invite.inviteId, false, token)
            // Loading is raised only after the decline call returns. During the call only the busy
            // card shows progress; during the reload the spinner item appears above the cards.
            loading.value = true
            invites.value = repo.getGroupInvites(token)
            // The cached count follows the reloaded list's size. For example, three invites left
            // after a decline set the count to 3.
            ChatListCache.pendingInviteCount = invites.value.size
            loading.value = false
            busyId.value = null
        }
    }
}

/**
 * The spinner replaces "Join" only on the card whose invite id equals busyId, so one request in
 * flight marks just that card.
 */
@Composable
internal fun JoinButtonLabel(invite: GroupChatRepository.GroupInvite, busyId: MutableState<Long?>) {
    if (busyId.value == invite.inviteId) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text("Join")
}

@Composable
internal fun DeclineButtonLabel() {
    Text("Decline")
}

/**
 * The token is read once and kept for as long as the screen stays composed. LaunchedEffect(Unit)
 * fetches the invites a single time, and later recompositions only read the resulting state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupInvitesScreen(
    onBack: () -> Unit,
    onJoinedGroup: (String) -> Unit,
) {
    val context = LocalContext.current
    val app = context.applicationContext as BradeniaApplication
    val repo = remember { GroupChatRepository(context, app.database) }
    val scope = rememberCoroutineScope()
    val token = remember { SessionManager.getToken(context) }
    val invites = remember { mutableStateOf<List<GroupChatRepository.GroupInvite>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val busyId = remember { mutableStateOf<Long?>(null) }
    val errorState = remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        // Without a saved token nothing is fetched. Loading ends with the empty list, so the
        // screen shows "No pending invites.".
        val t = token ?: run { loading.value = false; return@LaunchedEffect }
        // A failed fetch is treated the same as having no invites.
        invites.value = try { repo.getGroupInvites(t) } catch (_: Exception) { emptyList() }
        ChatListCache.pendingInviteCount = invites.value.size
        loading.value = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Group invites") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
            )
        },
    ) { padding ->
        val list = invites.value
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The spinner and the empty message are single items placed before the cards. Cards
            // are emitted on every pass, so a non-empty list stays visible under the spinner while
            // a decline reloads.
            if (loading.value) item { CircularProgressIndicator() }
            else if (list.isEmpty()) item { Text("No pending invites.", style = MaterialTheme.typography.bodyMedium) }
            // The item key is built from each invite's inviteId.
            items(
                count = list.size,
                key = ItemsKeyLambda({ it.inviteId }, list),
                contentType = ItemsContentTypeLambda({ null }, list),
            ) { index ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    // A missing token is passed on as an empty string.
                    GroupInviteCardContent(list[index], errorState, busyId, scope, repo, context, onJoinedGroup, token ?: "", invites, loading)
                }
            }
        }
    }
}
