/*
 * AgentEvent wrapping an LlmToolCall; toString labels it ToolCallIssued.
 */
package app.erp.tools

import com.altenex.app.data.remote.model.LlmToolCall

data class ToolCallStarted(
    val call: LlmToolCall,
) : AgentEvent() {
    override fun toString(): String = "ToolCallIssued(call=$call)"
}
