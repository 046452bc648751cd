/*
 * Scrolls the list to item 0, its newest row, only when the chat state is SENDING.
 */
package app.assistant.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

class SendingStateJob(
    private val listState: LazyListState,
    private val sendState: State<ChatState>,
) {
    suspend fun run() {
        if (sendState.value == ChatState.SENDING) listState.animateScrollToItem(0)
    }
}
