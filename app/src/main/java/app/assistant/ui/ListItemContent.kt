/*
 * Renders one list row by index, showing that message and passing its positive or negative action
 * on to the view model.
 */
package app.assistant.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class ListItemContent(
    private val items: List<ChatMessage>,
    private val viewModel: AssistantViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val message = items[index]
        MessageItem(message, { messageId, positive -> viewModel.onMessageAction(messageId, positive) })
    }
}
