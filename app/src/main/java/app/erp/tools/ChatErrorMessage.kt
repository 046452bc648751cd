package app.erp.tools

/**
 * A failure with a message and an optional [detail].
 */
data class ChatErrorMessage(
    val message: String,
    val detail: String?,
) : AgentEvent() {
    /**
     * Renders as Failed(...); a null detail prints as the text null.
     */
    override fun toString(): String = "Failed(message=$message, detail=$detail)"
}
