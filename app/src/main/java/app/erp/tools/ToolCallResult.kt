/*
 * AgentEvent pairing a tool call's id and tool name with its ToolResult.
 */
package app.erp.tools

data class ToolCallResult(
    val callId: String,
    val toolName: String,
    val result: ToolResult,
) : AgentEvent() {
    override fun toString(): String =
        "ToolResultReceived(callId=$callId, toolName=$toolName, result=$result)"
}
