package app.erp.tools

/**
 * What a chat turn yields, in order: [ToolCallStarted], [ToolCallResult], [SpokenReply], [ChatErrorMessage],
 * and [TurnDone] last on every path.
 */
sealed class AgentEvent

/** The end of a turn. */
object TurnDone : AgentEvent() {
    override fun toString(): String = "Done"
}
