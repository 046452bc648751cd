/*
 * Animates the reversed list to item 0, its newest row, and skips the scroll when there are no
 * messages.
 */
package app.assistant.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

class ScrollToNewestJob(
    private val listState: LazyListState,
    private val messagesState: State<List<ChatMessage>>,
) {
    suspend fun run() {
        if (messagesState.value.isNotEmpty()) listState.animateScrollToItem(0)
    }
}
