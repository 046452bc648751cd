/*
 * Passes each session history event to handleCommand, along with the view model's engine, history
 * and system prompt.
 */
package app.assistant.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

@Composable
internal fun CollectFlow(viewModel: AssistantViewModel) {
    // A new view model cancels this collection and starts another.
    LaunchedEffect(viewModel) {
        viewModel.sessionHistory.flow.collect {
            handleCommand(
                event = it,
                engine = viewModel.liveEngine,
                history = viewModel.sessionHistory,
                baseSystem = viewModel.systemPrompt,
            )
        }
    }
}
