/*
 * Saves a fixed assistant reply into the current session's chat history.
 */
package app.assistant.ui

class WelcomeMessageLambda(private val owner: AssistantViewModel) {
    suspend fun invoke() {
        owner.chatRepository.saveAssistantMessage("You're welcome. And thanks for doing the hard work — I just do the typing.", owner.sessionId)
    }
}
