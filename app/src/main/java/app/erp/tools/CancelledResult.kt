/*
 * ToolResult for a declined write, printed as Cancelled with its reason.
 */
package app.erp.tools

data class CancelledResult(
    val reason: String = "user_declined_write",
) : ToolResult() {
    override fun toString(): String = "Cancelled(reason=$reason)"
}
