/*
 * Passes each message bus event to handleCommand, along with the view model's engine, session
 * history and system prompt.
 */
package app.assistant.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

@Composable
internal fun CollectMessagesFlow(viewModel: AssistantViewModel) {
    // A new view model cancels this collection and starts another.
    LaunchedEffect(viewModel) {
        viewModel.messageBus.messages.collect {
            handleCommand(
                event = it,
                engine = viewModel.liveEngine,
                history = viewModel.sessionHistory,
                baseSystem = viewModel.systemPrompt,
            )
        }
    }
}
