/*
 * Passes a doctype, query and limit to getDocList and returns the matches under a results key.
 * Failed calls and an empty body become an ErrorResult.
 */
package app.erp.tools

internal class SearchDocumentsTool(private val registry: ErpToolRegistry) : suspend (Map<String, Any?>) -> ToolResult {
    override suspend fun invoke(args: Map<String, Any?>): ToolResult {
        val doctype = ToolUtils.stringArg("doctype", args)
        val query = ToolUtils.stringArg("query", args)
        // The limit is clamped to 1..50, so 100 becomes 50 and 0 becomes 1; a missing or
        // non-numeric limit defaults to 10.
        val limit = (args["limit"] as? Number)?.toInt()?.coerceIn(1, 50) ?: 10

        val resp = registry.frappeApi.getDocList(doctype, query, null, limit)
        if (!resp.isSuccessful) return ErrorResult(
            if (resp.code() == 403) ToolUtils.parseDenial(resp.errorBody()?.string().orEmpty())
                ?: "Access denied (403)"
            else resp.errorBody()?.string()?.take(500)?.ifBlank { "HTTP ${resp.code()}" }
                ?: "HTTP ${resp.code()}"
        )
        val body = resp.body() ?: return ErrorResult("ERPNext returned empty body")

        val json = registry.mapAdapter.toJson(mapOf("results" to (body.message ?: emptyList<Any>())))
        return SuccessResult(json)
    }
}
