/*
 * Passes each event of the engine's shared flow to handleCommand, along with that engine, the
 * session history and the system prompt.
 */
package app.assistant.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

@Composable
internal fun CollectSharedFlow(viewModel: AssistantViewModel) {
    // A new view model cancels this collection and starts another.
    LaunchedEffect(viewModel) {
        viewModel.liveEngine.sharedFlow.collect {
            handleCommand(
                event = it,
                engine = viewModel.liveEngine,
                history = viewModel.sessionHistory,
                baseSystem = viewModel.systemPrompt,
            )
        }
    }
}
