package app.erp.tools

class DocFetcher(private val registry: ErpToolRegistry) : suspend (Map<String, Any?>) -> ToolResult {
    override suspend fun invoke(input: Map<String, Any?>): ToolResult {
        val doctype = ToolUtils.stringArg("doctype", input)
        val name = ToolUtils.stringArg("name", input)
        val resp = registry.frappeApi.getDocument(doctype, name)
        if (!resp.raw().isSuccessful) {
            val err = resp.errorBody()?.string().orEmpty()
            // Errors map as elsewhere: 403 uses parseDenial or a fixed text, and other errors
            // are cut to 500 characters or give the HTTP code.
            return ErrorResult(if (resp.raw().code == 403) ToolUtils.parseDenial(err) ?: "Access denied (403)" else err.take(500).ifBlank { "HTTP ${resp.raw().code}" })
        }
        val data = resp.body() ?: return ErrorResult("ERPNext returned empty body")
        val json = registry.mapAdapter.toJson(mapOf("document" to data.data))
        return SuccessResult(json)
    }
}
