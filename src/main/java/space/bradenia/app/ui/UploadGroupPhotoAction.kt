/*
 * Shrinks a picked image into a small JPEG off the main thread, uploads it as the group photo, and
 * on success reloads the group screen. The caller's MutableState holders carry the progress and
 * error messages. On success, the group, member, request and field states are passed unchanged to
 * reload.
 */
package space.bradenia.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import space.bradenia.app.data.GroupChatRepository
import space.bradenia.app.data.SimpleResult

internal suspend fun uploadGroupPhotoAction(
  repo: GroupChatRepository,
  groupId: String,
  token: String?,
  statusText: MutableState<String?>,
  errorText: MutableState<String?>,
  context: Context,
  uri: Uri,
  myUsername: String?,
  stickyAdmin: MutableState<Boolean>,
  info: MutableState<GroupChatRepository.GroupInfo?>,
  members: MutableState<List<GroupChatRepository.GroupMemberSummary>>,
  joinRequests: MutableState<List<GroupChatRepository.JoinRequest>>,
  nameField: MutableState<String>,
  descField: MutableState<String>,
  loading: MutableState<Boolean>
) {
  // Show the status and clear any earlier error before the slow compression starts.
  statusText.value = "Uploading photo…"
  errorText.value = null
  // Small avatar-sized JPEG: 320px side, at most 55000 bytes, quality not below 25
  val jpeg = withContext(Dispatchers.Default) {
    compressImageToSendableJpeg(
      context = context,
      uri = uri,
      maxDimension = 320,
      targetBytes = 55000,
      floorQuality = 25
    )
  }
  // A null result means the image could not be made into a JPEG, so the status is cleared and only
  // the error shows.
  if (jpeg == null) {
    statusText.value = null
    errorText.value = "Couldn't process that image."
    return
  }
  when (val up = repo.uploadGroupPhoto(groupId, jpeg, "image/jpeg", token)) {
    is SimpleResult.Success -> {
      statusText.value = "Group photo updated."
      reload(
        token = token,
        repo = repo,
        groupId = groupId,
        context = context,
        myUsername = myUsername,
        stickyAdmin = stickyAdmin,
        info = info,
        members = members,
        joinRequests = joinRequests,
        nameField = nameField,
        descField = descField,
        errorText = errorText,
        loading = loading
      )
    }

    is SimpleResult.Failure -> {
      statusText.value = null
      // Blank or "unknown_error" codes give just "Couldn't update photo."; any other code is
      // appended, for example "Couldn't update photo (too_large).".
      errorText.value =
        "Couldn't update photo" + if (up.error.isNotBlank() && up.error != "unknown_error") " (${up.error})." else "."
    }
  }
}
