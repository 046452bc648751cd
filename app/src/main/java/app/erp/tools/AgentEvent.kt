package app.erp.tools

/**
 * What a chat turn yields, in order: [ToolCallStarted], [ToolCallResult], [SpokenReply], [ChatErrorMessage],
 * and [Progress] last on every path.
 */
sealed class AgentEvent

/** The end of a turn. */
object Progress : AgentEvent() {
    override fun toString(): String = "Done"
}
