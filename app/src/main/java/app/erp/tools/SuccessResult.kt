/*
 * ToolResult holding content text; toString labels it Ok.
 */
package app.erp.tools

data class SuccessResult(
    val content: String,
) : ToolResult() {
    override fun toString(): String = "Ok(content=$content)"
}
