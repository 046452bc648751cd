/*
 * Submits the label text as a chat message, and does nothing when it is empty or whitespace only.
 */
package app.assistant.ui

import androidx.compose.runtime.MutableState

class SubmitLabelJob(
    private val viewModel: AssistantViewModel,
    private val labelState: MutableState<String>,
) {
    suspend fun run() {
        if (labelState.value.isBlank()) return
        viewModel.submitMessage(labelState.value)
    }
}
