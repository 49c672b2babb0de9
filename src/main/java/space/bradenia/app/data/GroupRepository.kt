package space.bradenia.app.data

import android.content.Context
import space.bradenia.app.BradeniaApplication

/**
 * Joins a group from a join-code link with the stored session.
 */
object GroupRepository {

    /** Throws when there is no session or the server refuses the code. */
    suspend fun joinGroup(context: Context, code: String): CreateGroupResult {
        val token = SessionManager.getToken(context) ?: throw IllegalStateException("not_logged_in")
        val app = context.applicationContext as BradeniaApplication
        val repo = GroupChatRepository(context.applicationContext, app.database)
        // Both this request and the preview use the trimmed code.
        val (res, joined) = repo.requestJoinGroup(code.trim(), token)
        if (res is SimpleResult.Failure) {
            // Following a link into a group I am already in just opens it.
            val preview = if (res.error == "already_member") repo.getJoinPreview(code.trim(), token) else null
            // Any other error, or already_member with no preview, throws with the server's error
            // string as message.
            return CreateGroupResult(preview?.groupId ?: throw IllegalStateException(res.error))
        }
        val groupId = joined?.groupId ?: throw IllegalStateException("unknown_error")
        // Auto-rotation is requested only after a fresh join, never on the already-member path.
        GroupKeyAutoRotator.requestAutoRotate(context, groupId)
        return joined
    }
}
