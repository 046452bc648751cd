/*
 * ToolResult carrying a failure message, printed as Error(message=...).
 */
package app.erp.tools

data class ErrorResult(
    val message: String,
) : ToolResult() {
    override fun toString(): String = "Error(message=$message)"
}
