/*
 * Creates one ERPNext document of the requested doctype through frappeApi and returns it as JSON
 * under a "created" key, or an ErrorResult for an HTTP failure or an empty body.
 */
package app.erp.tools

class DocCreator(private val registry: ErpToolRegistry) : suspend (Map<String, Any?>) -> ToolResult {
    override suspend fun invoke(input: Map<String, Any?>): ToolResult {
        val doctype = ToolUtils.stringArg("doctype", input)
        // A missing or non-map fields value becomes an empty map, so the create request carries no
        // field values.
        val fields = input["fields"] as? Map<String, Any?> ?: emptyMap()
        val resp = registry.frappeApi.createDocument(doctype, fields)
        if (!resp.raw().isSuccessful) {
            val err = resp.errorBody()?.string().orEmpty()
            return ErrorResult(if (resp.raw().code == 403) ToolUtils.parseDenial(err) ?: "Access denied (403)" else err.take(500).ifBlank { "HTTP ${resp.raw().code}" })
        }
        val data = resp.body() ?: return ErrorResult("ERPNext returned empty body")
        val json = registry.mapAdapter.toJson(mapOf("created" to data.data))
        return SuccessResult(json)
    }
}
