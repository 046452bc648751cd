/*
 * ToolResult whose reason defaults to offline; toString labels it Queued.
 */
package app.erp.tools

data class OfflineResult(
    val reason: String = "offline",
) : ToolResult() {
    override fun toString(): String = "Queued(reason=$reason)"
}
