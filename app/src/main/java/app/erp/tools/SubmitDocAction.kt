/*
 * Submits an existing document by doctype and name and returns the server's data under submitted,
 * turning HTTP failures into a readable ErrorResult.
 */
package app.erp.tools

class SubmitDocAction(private val registry: ErpToolRegistry) : suspend (Map<String, Any?>) -> ToolResult {
    override suspend fun invoke(input: Map<String, Any?>): ToolResult {
        val doctype = ToolUtils.stringArg("doctype", input)
        val name = ToolUtils.stringArg("name", input)
        val response = registry.frappeApi.submitDocument(doctype, name)
        if (!response.raw().isSuccessful) {
            val rawMsg = response.errorBody()?.string() ?: ""
            // A 403 body is handed to parseDenial, with a generic text when that returns null.
            // Other failures show up to 500 characters of the body or, if it is blank, the status
            // code.
            val message = if (response.raw().code == 403) {
                ToolUtils.parseDenial(rawMsg) ?: "Access denied (403)"
            } else {
                rawMsg.take(500).ifBlank { "HTTP ${response.raw().code}" }
            }
            return ErrorResult(message)
        }
        val body = response.body() ?: return ErrorResult("ERPNext returned empty body")
        return SuccessResult(registry.mapAdapter.toJson(mapOf("submitted" to body.data)))
    }
}
