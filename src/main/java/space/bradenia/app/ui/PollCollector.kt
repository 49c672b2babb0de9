/*
 * Each poll tick reloads the chat, group and invite state shared with its screen, throttled
 * through a LongRef timestamp. Reloads are counted in an IntRef, and every sixth one also asks for
 * a group key rotation with no group given.
 */
package space.bradenia.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

import kotlin.jvm.internal.Ref

import space.bradenia.app.BradeniaApplication
import space.bradenia.app.data.ChatRepository
import space.bradenia.app.data.GroupChatRepository
import space.bradenia.app.data.GroupKeyAutoRotator
import space.bradenia.app.data.GroupSummary

// Collects ChatListScreen's poll ticks: reloads the lists and now and then asks for group key rotation.
internal class PollCollector(
    private val lastReloadMs: Ref.LongRef,
    private val pollCount: Ref.IntRef,
    private val context: Context,
    private val app: BradeniaApplication,
    private val repo: ChatRepository,
    private val groupRepo: GroupChatRepository,
    private val chats: MutableState<List<ChatRepository.ChatListItem>>,
    private val groups: MutableState<List<GroupSummary>>,
    private val pendingInviteCount: MutableState<Int>,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        val now = System.currentTimeMillis()
        // A tick within 5000 ms of the last reload does nothing, so faster ticks still reload at
        // most every 5 s.
        if (now - lastReloadMs.element < 5000L) return
        lastReloadMs.element = now
        reload(context, app, repo, groupRepo, chats, groups, pendingInviteCount)
        // Only ticks that passed the throttle are counted, so reloads 6, 12, 18 and so on request
        // rotation.
        pollCount.element++
        if (pollCount.element % 6 == 0) {
            GroupKeyAutoRotator.requestAutoRotate(context)
        }
    }
}
