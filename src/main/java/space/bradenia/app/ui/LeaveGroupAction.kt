package space.bradenia.app.ui

import androidx.compose.runtime.MutableState
import space.bradenia.app.data.GroupChatRepository
import space.bradenia.app.data.SimpleResult

/**
 * Leaves the group; on success the caller is told via onLeft, on failure the error text is
 * set.
 */
internal suspend fun leaveGroupAction(
  repo: GroupChatRepository,
  groupId: String,
  token: String?,
  onLeft: () -> Unit,
  errorText: MutableState<String?>
) {
  // With no token nothing happens: no request, no callback, no error shown.
  val token = token ?: return
  when (val res = repo.leaveGroup(groupId, token)) {
    is SimpleResult.Success -> onLeft()
    is SimpleResult.Failure -> errorText.value = "Leave failed (${res.error})."
  }
}
