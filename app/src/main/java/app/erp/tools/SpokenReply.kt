package app.erp.tools

/** Text produced by the assistant. */
data class SpokenReply(val content: String) : AgentEvent() {
    /**
     * Renders as AssistantText(content=...), carrying the full reply text.
     */
    override fun toString(): String = "AssistantText(content=$content)"
}
