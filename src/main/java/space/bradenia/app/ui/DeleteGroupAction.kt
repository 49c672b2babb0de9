/*
 * Deletes a group and reports the result to the caller, either through a callback or through
 * shared error text.
 */
package space.bradenia.app.ui

import androidx.compose.runtime.MutableState
import space.bradenia.app.data.GroupChatRepository
import space.bradenia.app.data.SimpleResult

internal suspend fun deleteGroupAction(
  repo: GroupChatRepository,
  groupId: String,
  token: String?,
  onGroupDeleted: () -> Unit,
  errorText: MutableState<String?>
) {
  // A null token returns at once, sending no request and leaving the callback and error text
  // untouched.
  val token = token ?: return
  when (val res = repo.deleteGroup(groupId, token)) {
    is SimpleResult.Success -> onGroupDeleted()
    is SimpleResult.Failure -> errorText.value = "Delete failed (${res.error})."
  }
}
