package space.bradenia.app.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import space.bradenia.app.BradeniaApplication
import space.bradenia.app.crypto.BradeniaCrypto
import space.bradenia.app.data.DiscoveredUser
import space.bradenia.app.data.GroupAdminCache
import space.bradenia.app.data.GroupChatRepository
import space.bradenia.app.data.SessionManager
import space.bradenia.app.robot.PrabhV1Robot

/**
 * Fetches the group's info, members and (for admins) join requests into the admin screen's state,
 * and caches them. Admin stays sticky once seen, so a reload that misses the flag keeps the
 * controls.
 */
internal suspend fun reload(
    token: String?,
    repo: GroupChatRepository,
    groupId: String,
    context: Context,
    myUsername: String?,
    stickyAdmin: MutableState<Boolean>,
    info: MutableState<GroupChatRepository.GroupInfo?>,
    members: MutableState<List<GroupChatRepository.GroupMemberSummary>>,
    joinRequests: MutableState<List<GroupChatRepository.JoinRequest>>,
    nameField: MutableState<String>,
    descField: MutableState<String>,
    errorText: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    val token = token ?: return
    loading.value = true
    try {
        val fresh = repo.getGroupInfo(groupId, token)
        if (fresh == null) {
            errorText.value = "Couldn't load group."
            return
        }
        val list = repo.getGroupMembers(groupId, token)
        val admin = fresh.isAdmin || list.any { it.username == myUsername && it.role == "admin" }
        stickyAdmin.value = stickyAdmin.value || admin
        val requests = if (stickyAdmin.value) repo.getJoinRequests(groupId, token) else emptyList()
        info.value = fresh
        members.value = list
        joinRequests.value = requests
        nameField.value = fresh.name
        descField.value = fresh.description
        GroupAdminCache.put(groupId, GroupAdminCache.Snapshot(fresh, list, requests, stickyAdmin.value), context)
    } catch (e: Exception) {
        errorText.value = "Couldn't load group (${e.message})."
    } finally {
        loading.value = false
    }
}

/**
 * Rotates the group key and hands it to the current members, after a member was removed or added
 * directly. A failure the user caused is shown; any failure is logged.
 */
internal suspend fun forceRekey(
    token: String,
    repo: GroupChatRepository,
    groupId: String,
    myUsername: String,
    context: Context,
    busy: MutableState<Boolean>,
    statusText: MutableState<String?>,
    errorText: MutableState<String?>,
    userInitiated: Boolean,
) {
    busy.value = true
    val ok = try {
        val identity = BradeniaCrypto.ensureIdentityKeyPair()
        repo.rotateAndDistributeGroupKeys(groupId, myUsername, identity.private, token) { statusText.value = it }
    } catch (e: Exception) {
        false
    }
    if (ok) {
        statusText.value = "Group key rotated."
    } else {
        PrabhV1Robot.logError(context, "group_rotate", "Key rotation failed for $groupId", "groups")
        if (userInitiated) errorText.value = "Key rotation failed — open Secure group to retry."
    }
    busy.value = false
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupAdminScreen(
    groupId: String,
    onBack: () -> Unit,
    onGroupDeleted: () -> Unit,
    onOpenKeySetup: (isAdmin: Boolean) -> Unit,
) {
    val context = LocalContext.current
    val app = context.applicationContext as BradeniaApplication
    val repo = remember { GroupChatRepository(context, app.database) }
    val scope = rememberCoroutineScope()
    val token = remember { SessionManager.getToken(context) }
    val myUsername = remember { SessionManager.getUsername(context) }

    val cached = remember { GroupAdminCache.hydrateFromDisk(context, groupId) }
    val stickyAdmin = remember { mutableStateOf(cached?.stickyAdmin ?: false) }
    val info = remember { mutableStateOf(cached?.info) }
    val members = remember { mutableStateOf(cached?.members ?: emptyList()) }
    val joinRequests = remember { mutableStateOf(cached?.joinRequests ?: emptyList()) }
    val nameField = remember { mutableStateOf(cached?.info?.name ?: "") }
    val descField = remember { mutableStateOf(cached?.info?.description ?: "") }
    val errorText = remember { mutableStateOf<String?>(null) }
    val statusText = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    val actionBusy = remember { mutableStateOf(false) }
    val rekeyBusy = remember { mutableStateOf(false) }
    val inviteQuery = remember { mutableStateOf("") }
    val inviteResults = remember { mutableStateOf<List<DiscoveredUser>>(emptyList()) }
    val inviteSearching = remember { mutableStateOf(false) }
    val inviteLocalStatus = remember { mutableStateOf<String?>(null) }

    fun reloadAll() = scope.launch {
        reload(token, repo, groupId, context, myUsername, stickyAdmin, info, members, joinRequests, nameField, descField, errorText, loading)
    }

    LaunchedEffect(groupId) { reloadAll() }
    LaunchedEffect(inviteQuery.value) {
        val q = inviteQuery.value
        if (q.trim().length >= 2 && myUsername != null) {
            searchInvites(context, q, inviteSearching, members, myUsername, inviteResults)
        } else {
            inviteResults.value = emptyList()
        }
    }

    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) scope.launch {
            uploadGroupPhotoAction(repo, groupId, token, statusText, errorText, context, uri, myUsername, stickyAdmin, info, members, joinRequests, nameField, descField, loading)
        }
    }

    val isAdmin = stickyAdmin.value || info.value?.isAdmin == true
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Group settings") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (loading.value && info.value == null) CircularProgressIndicator()
            Text(nameField.value, style = MaterialTheme.typography.titleLarge)
            if (descField.value.isNotBlank()) Text(descField.value, style = MaterialTheme.typography.bodyMedium)
            info.value?.let { Text("${it.memberCount} members", style = MaterialTheme.typography.bodySmall) }
            statusText.value?.let { Text(it) }
            errorText.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            if (isAdmin) {
                OutlinedButton(onClick = { photoPicker.launch("image/*") }, enabled = !actionBusy.value) { Text("Change group photo") }
                HorizontalDivider()
                val current = info.value
                if (current != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Join by code", modifier = Modifier.weight(1f))
                        Switch(
                            checked = current.joinEnabled,
                            onCheckedChange = { enabled ->
                                info.value = current.copy(joinEnabled = enabled)
                                scope.launch {
                                    toggleJoinEnabledAndReload(repo, groupId, enabled, token ?: return@launch, current, inviteLocalStatus, statusText, context, myUsername, stickyAdmin, info, members, joinRequests, nameField, descField, errorText, loading)
                                }
                            },
                        )
                    }
                    if (current.joinEnabled) {
                        current.joinCode?.let { Text("Code: $it", style = MaterialTheme.typography.titleMedium) }
                        TextButton(
                            onClick = {
                                scope.launch {
                                    regenerateJoinCodeAndReload(repo, groupId, token ?: return@launch, actionBusy, statusText, context, myUsername, stickyAdmin, info, members, joinRequests, nameField, descField, errorText, loading)
                                }
                            },
                            enabled = !actionBusy.value,
                        ) { Text("New code") }
                    }
                }
                if (joinRequests.value.isNotEmpty()) {
                    Text("Join requests", style = MaterialTheme.typography.titleSmall)
                    joinRequests.value.forEach { req ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("@${req.username}", modifier = Modifier.weight(1f))
                            TextButton(
                                onClick = {
                                    scope.launch {
                                        declineJoinRequestAndReload(repo, req, token ?: return@launch, actionBusy, statusText, groupId, context, myUsername, stickyAdmin, info, members, joinRequests, nameField, descField, errorText, loading)
                                    }
                                },
                                enabled = !actionBusy.value,
                            ) { Text("Decline") }
                        }
                    }
                }
                HorizontalDivider()
                OutlinedTextField(
                    value = inviteQuery.value,
                    onValueChange = { inviteQuery.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Invite people") },
                    singleLine = true,
                    trailingIcon = { InviteSearchingIndicator(inviteSearching) },
                )
                inviteLocalStatus.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                inviteResults.value.forEach { user ->
                    Text(
                        "@${user.username}  ${user.displayName}",
                        modifier = Modifier.fillMaxWidth().clickable(enabled = !actionBusy.value) {
                            val t = token ?: return@clickable
                            val me = myUsername ?: return@clickable
                            scope.launch {
                                inviteMember(repo, groupId, user, t, actionBusy, errorText, inviteLocalStatus, statusText, inviteQuery, inviteResults, context, me, stickyAdmin, info, members, joinRequests, nameField, descField, loading, rekeyBusy)
                            }
                        }.padding(vertical = 8.dp),
                    )
                }
            }

            HorizontalDivider()
            Text("Members", style = MaterialTheme.typography.titleSmall)
            members.value.forEach { member ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "@${member.username}" + if (member.role == "admin") " · admin" else "",
                        modifier = Modifier.weight(1f),
                    )
                    val t = token
                    val me = myUsername
                    if (isAdmin && t != null && me != null && member.username != me) {
                        if (member.role == "admin") {
                            TextButton(onClick = {
                                scope.launch { demoteMemberAdmin(repo, groupId, member, t, actionBusy, statusText, context, me, stickyAdmin, info, members, joinRequests, nameField, descField, errorText, loading) }
                            }, enabled = !actionBusy.value) { Text("Remove admin") }
                        } else {
                            TextButton(onClick = {
                                scope.launch { promoteMemberAdmin(repo, groupId, member, t, actionBusy, statusText, context, me, stickyAdmin, info, members, joinRequests, nameField, descField, errorText, loading) }
                            }, enabled = !actionBusy.value) { Text("Make admin") }
                        }
                        TextButton(onClick = {
                            scope.launch { removeGroupMember(repo, groupId, member, t, actionBusy, statusText, context, me, stickyAdmin, info, members, joinRequests, nameField, descField, errorText, loading, rekeyBusy) }
                        }, enabled = !actionBusy.value) { Text("Remove") }
                    }
                }
            }

            HorizontalDivider()
            Button(onClick = { onOpenKeySetup(isAdmin) }, enabled = !rekeyBusy.value) { Text("Secure group keys") }
            OutlinedButton(onClick = {
                scope.launch { leaveGroupAction(repo, groupId, token, onGroupDeleted, errorText) }
            }) { Text("Leave group") }
            if (isAdmin) {
                OutlinedButton(onClick = {
                    scope.launch { deleteGroupAction(repo, groupId, token, onGroupDeleted, errorText) }
                }) { Text("Delete group", color = MaterialTheme.colorScheme.error) }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
