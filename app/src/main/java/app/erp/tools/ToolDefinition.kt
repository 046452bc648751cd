/*
 * Bundles a named tool's parameter map and confirmation flag with a suspending executor that turns
 * an argument map into a ToolResult.
 */
package app.erp.tools

data class ToolDefinition(
    val name: String,
    val description: String,
    val parameters: Map<String, Any>,
    val requiresConfirmation: Boolean,
    val executor: suspend (Map<String, Any?>) -> ToolResult,
) {
    override fun toString(): String =
        "Tool(name=$name, description=$description, parameters=$parameters, requiresConfirmation=$requiresConfirmation, executor=$executor)"
}
