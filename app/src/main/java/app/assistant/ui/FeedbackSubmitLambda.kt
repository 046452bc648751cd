package app.assistant.ui

import com.altenex.app.data.local.entity.FeedbackEntity

/**
 * Coroutine body that stores a thumbs-up/down rating for a message.
 */
internal class FeedbackSubmitLambda(
    private val viewModel: AssistantViewModel,
    private val messageId: String,
    private val isPositive: Boolean,
) {
    /**
     * The rating is written first. The route change below happens only after the upsert returns.
     */
    suspend operator fun invoke() {
        // Rating strings: thumbs-up → "up", thumbs-down → "down".
        viewModel.feedbackDao.upsert(
            FeedbackEntity(
                messageId = messageId,
                feedback  = if (isPositive) "up" else "down",
                sessionId = viewModel.sessionId,
            ),
        )
        // Thumbs-down switches the route to "smart"; thumbs-up resets the frustration
        // count and clears the route override.
        if (!isPositive) {
            viewModel._routeMode.value = "smart"
        } else {
            // Thumbs-down leaves the frustration count untouched. Only thumbs-up resets it to
            // zero.
            viewModel.frustrationDetector.frustrationCount = 0
            viewModel._routeMode.value = null
        }
    }
}
