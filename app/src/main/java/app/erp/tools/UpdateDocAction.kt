/*
 * Sends the given fields as an update to one document and returns the server's data under updated.
 * Failures get the same 403 and body-trimming handling as in SubmitDocAction.
 */
package app.erp.tools

class UpdateDocAction(private val registry: ErpToolRegistry) : suspend (Map<String, Any?>) -> ToolResult {
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(input: Map<String, Any?>): ToolResult {
        val doctype = ToolUtils.stringArg("doctype", input)
        val name = ToolUtils.stringArg("name", input)
        // Absent or non-map fields become an empty map, and the update request is still sent.
        val fields = input["fields"] as? Map<String, Any?> ?: emptyMap()
        val response = registry.frappeApi.updateDocument(doctype, name, fields)
        if (!response.raw().isSuccessful) {
            val rawMsg = response.errorBody()?.string() ?: ""
            val message = if (response.raw().code == 403) {
                ToolUtils.parseDenial(rawMsg) ?: "Access denied (403)"
            } else {
                rawMsg.take(500).ifBlank { "HTTP ${response.raw().code}" }
            }
            return ErrorResult(message)
        }
        // A successful response with no body is reported as an error rather than as an empty
        // success.
        val body = response.body() ?: return ErrorResult("ERPNext returned empty body")
        return SuccessResult(registry.mapAdapter.toJson(mapOf("updated" to body.data)))
    }
}
