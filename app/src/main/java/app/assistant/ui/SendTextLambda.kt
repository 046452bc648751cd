package app.assistant.ui

/**
 * Coroutine body that sends [text] through the view model.
 */
internal class SendTextLambda(
    private val viewModel: AssistantViewModel,
    private val text: String,
) {
    /**
     * Adds no state handling of its own and suspends until sendMessage returns.
     */
    suspend operator fun invoke() {
        viewModel.sendMessage(text)
    }
}
