package space.bradenia.app.ui

import androidx.compose.runtime.Composer

/**
 * Adapts the chat list content lambda to the Compose (Composer, Int) -> Unit shape, carrying the
 * two string handlers, eight callbacks and both flag words captured at creation.
 */
internal class ChatListScreenLambda8(
    private val firstHandler: Function1<String, Unit>,
    private val secondHandler: Function1<String, Unit>,
    private val firstCallback: () -> Unit,
    private val secondCallback: () -> Unit,
    private val thirdCallback: () -> Unit,
    private val fourthCallback: () -> Unit,
    private val fifthCallback: () -> Unit,
    private val sixthCallback: () -> Unit,
    private val seventhCallback: () -> Unit,
    private val eighthCallback: () -> Unit,
    private val changedFlags: Int,
    private val defaultFlags: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // The stored changedFlags and defaultFlags go through unchanged, and the live composer and
        // changed value are passed after them.
        chatListScreenLambda(
            firstHandler,
            secondHandler,
            firstCallback,
            secondCallback,
            thirdCallback,
            fourthCallback,
            fifthCallback,
            sixthCallback,
            seventhCallback,
            eighthCallback,
            changedFlags,
            defaultFlags,
            composer,
            changed,
        )
    }
}
