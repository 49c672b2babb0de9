/*
 * Renders a Compose screen for editing the signed-in user's profile. On first composition it
 * fetches the profile from ProfileRepository and shows a spinner until that finishes; after that
 * the user can upload a photo, pick a preset avatar, remove the photo, or save a display name. All
 * of these share the local remembered states declared at the top. Each successful change either
 * stores the profile returned by the repository or calls reload() to fetch it again. Failure codes
 * pass through friendlyProfileError and appear as red text at the bottom of the page.
 */
package space.bradenia.app.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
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
import space.bradenia.app.data.ProfileRepository
import space.bradenia.app.data.ProfileResult
import space.bradenia.app.data.SimpleResult
import space.bradenia.app.data.UserProfile

/**
 * Edit profile: display name and avatar choice (preset or uploaded photo).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditProfileScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until a load succeeds, so a null value once loading has ended means the first
    // load failed.
    val profile = remember { mutableStateOf<UserProfile?>(null) }
    // Holds the editable text field value and is overwritten by every successful reload(), so any
    // unsaved typing is replaced after, for example, a preset avatar change.
    val displayName = remember { mutableStateOf("") }
    // Starts as true so the first frame shows the spinner rather than an empty form.
    val loading = remember { mutableStateOf(true) }
    val saving = remember { mutableStateOf(false) }
    val errorText = remember { mutableStateOf<String?>(null) }
    val statusText = remember { mutableStateOf<String?>(null) }
    val showAvatarPicker = remember { mutableStateOf(false) }

    // Both branches end by clearing loading. A failed reload keeps the previously loaded profile,
    // so after an earlier success the page stays visible with the error shown below it.
    suspend fun reload() {
        when (val result = ProfileRepository.getProfile(context)) {
            is ProfileResult.Success -> {
                profile.value = result.profile
                displayName.value = result.profile.displayName
            }
            is ProfileResult.Failure -> errorText.value = "Couldn't load your profile."
        }
        loading.value = false
    }

    // The Unit key makes this run once when the screen enters composition, not again on each
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    // GetContent hands back a null Uri when the user cancels the picker, and in that case nothing
    // happens.
    val photoLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
    ) { uri: Uri? ->
        if (uri != null) {
            // The result callback cannot suspend, so the upload runs in the screen's coroutine
            // scope.
            scope.launch {
                statusText.value = "Uploading photo…"
                errorText.value = null
                // The picked image is read here and handed to the repository with its type; the
                // repository compresses it and strips its metadata before any upload.
                val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                val mimeType = context.contentResolver.getType(uri) ?: "image/*"
                // A stream that cannot be opened is treated as the invalid_media_type failure, so
                // the user sees the unsupported-type message rather than a crash.
                when (val result = if (bytes == null) ProfileResult.Failure("invalid_media_type")
                                    else ProfileRepository.uploadAvatarPhoto(context, bytes, mimeType)) {
                    is ProfileResult.Success -> {
                        // The upload returns the updated profile, so no reload() is needed. The
                        // displayName field is left as it is.
                        profile.value = result.profile
                        statusText.value = "Photo updated."
                    }
                    is ProfileResult.Failure -> errorText.value = friendlyProfileError(result.error)
                }
            }
        }
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Edit profile") }, navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
        }) },
    ) { padding ->
        if (loading.value) {
            // While loading, only the spinner is drawn, centred within the Scaffold's inner
            // padding.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // Returning from the Scaffold content lambda skips the whole form for this
            // composition.
            return@Scaffold
        }
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(20.dp),
        ) {
            // Inside the Column, a null profile (load failed) shows the error text set by reload()
            // and a Retry button instead of the page, since this return skips the lines at the end.
            val p = profile.value ?: run {
                errorText.value?.let { error -> Text(error, color = MaterialTheme.colorScheme.error) }
                // Setting loading back to true brings the spinner back while reload() runs.
                // Clearing the error first stops a stale message from lingering.
                TextButton(onClick = { scope.launch { loading.value = true; errorText.value = null; reload() } }) { Text("Retry") }
                return@Scaffold
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                AvatarView(
                    avatar = p.avatar,
                    avatarPhotoUrl = p.avatarPhotoUrl,
                    displayName = p.displayName.ifBlank { p.username },
                    size = 72.dp,
                )
                Spacer(Modifier.width(16.dp))
                Column {
                    Text("@${p.username}", style = MaterialTheme.typography.titleMedium)
                    Text(p.displayName, style = MaterialTheme.typography.bodyMedium)
                }
            }
            Spacer(Modifier.height(16.dp))

            OutlinedButton(
                onClick = { photoLauncher.launch("image/*") },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Change photo (max 2 per day)") }

            Spacer(Modifier.height(8.dp))
            OutlinedButton(
                onClick = { showAvatarPicker.value = !showAvatarPicker.value },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (showAvatarPicker.value) "Hide avatars" else "Choose a preset avatar") }
            if (showAvatarPicker.value) {
                Spacer(Modifier.height(8.dp))
                // A lazy grid cannot take unbounded height inside a verticalScroll Column, so it
                // gets a fixed 220dp height and scrolls on its own.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(6),
                    modifier = Modifier.fillMaxWidth().height(220.dp),
                ) {
                    items(ProfileRepository.PRESET_AVATARS) { avatarId ->
                        Box(
                            modifier = Modifier
                                .padding(6.dp)
                                .clickable(enabled = avatarId != p.avatar) {
                                    scope.launch {
                                        errorText.value = null
                                        // A SimpleResult carries no profile, so on success
                                        // reload() fetches the new avatar from the repository.
                                        when (val result = ProfileRepository.setPresetAvatar(context, avatarId)) {
                                            is SimpleResult.Success -> reload()
                                            is SimpleResult.Failure -> errorText.value = friendlyProfileError(result.error)
                                        }
                                    }
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            // Each preview draws the preset alone, with no photo URL, so it shows
                            // what the preset looks like even when a photo is set.
                            AvatarView(avatar = avatarId, avatarPhotoUrl = null, displayName = p.displayName, size = 42.dp)
                        }
                    }
                }
            }

            Spacer(Modifier.height(24.dp))
            OutlinedTextField(
                value = displayName.value,
                onValueChange = { displayName.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Display name (2–20 chars)") },
                singleLine = true,
            )
            Spacer(Modifier.height(12.dp))
            // Only a blank name is rejected here. The 2–20 character limit in the label is not
            // checked on this screen, so any other length problem comes back from setDisplayName
            // as an error code.
            Button(
                onClick = {
                    saving.value = true
                    errorText.value = null
                    scope.launch {
                        when (val result = ProfileRepository.setDisplayName(context, displayName.value)) {
                            is SimpleResult.Success -> {
                                // The saved name is read back from the server.
                                reload()
                                // The status message is set only after reload() has finished, so
                                // it appears together with the refreshed name.
                                statusText.value = "Display name saved."
                            }
                            is SimpleResult.Failure -> errorText.value = friendlyProfileError(result.error)
                        }
                        // Reached on both success and failure, so the button is always re-enabled
                        // once the call returns.
                        saving.value = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !saving.value && displayName.value.isNotBlank(),
            ) { Text(if (saving.value) "Saving…" else "Save") }

            Spacer(Modifier.height(16.dp))
            // Remove is enabled only when the profile has a photo URL. It switches to the "letter"
            // preset and then reloads.
            ListItem(
                headlineContent = { Text("Remove photo") },
                supportingContent = { Text("Falls back to your preset avatar.") },
                trailingContent = {
                    TextButton(onClick = {
                        scope.launch {
                            // Choosing a preset replaces the photo; the default preset is the letter.
                            when (val result = ProfileRepository.setPresetAvatar(context, "letter")) {
                                is SimpleResult.Success -> reload()
                                is SimpleResult.Failure -> errorText.value = friendlyProfileError(result.error)
                            }
                        }
                    }, enabled = p.avatarPhotoUrl != null) { Text("Remove") }
                },
            )

            // Status and error messages are separate states, so both can be visible at once, for
            // example an earlier "Photo updated." shown above a newer failure.
            statusText.value?.let { status -> Spacer(Modifier.height(12.dp)); Text(status, style = MaterialTheme.typography.bodySmall) }
            errorText.value?.let { error -> Spacer(Modifier.height(12.dp)); Text(error, color = MaterialTheme.colorScheme.error) }
        }
    }
}

/**
 * Turns repository error codes into user-facing messages. The invalid_media_type code also comes
 * from the local check when the image stream cannot be read. Any code not listed is shown verbatim
 * inside the generic message, so a code "x" becomes "Something went wrong (x)."
 */
private fun friendlyProfileError(code: String): String = when (code) {
    "invalid_media_type" -> "That image type isn't supported — use JPG/PNG/WebP."
    "invalid_size" -> "Couldn't compress photo under 60KB — try a simpler image."
    "avatar_change_limit_reached" -> "You've hit the avatar change limit (2 per day)."
    "missing_display_name" -> "Enter a display name first."
    "upload_failed" -> "Upload failed — check your connection."
    "account_not_found" -> "Account not found — try logging in again."
    else -> "Something went wrong ($code)."
}
