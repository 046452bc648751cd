/*
 * Saves the given text as a user message in the view model's current session.
 */
package app.assistant.ui

class UserMessageSaveTask(private val viewModel: AssistantViewModel, private val text: String) {
    suspend fun run() {
        viewModel.chatRepository.saveUserMessage(text, viewModel.sessionId)
    }
}
