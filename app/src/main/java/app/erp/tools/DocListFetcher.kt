/*
 * Lists documents of one doctype through frappeApi and returns the rows as JSON under "results".
 * Optional fields, filters, limit and sort order are read from the input before the call.
 */
package app.erp.tools

class DocListFetcher(private val registry: ErpToolRegistry) : suspend (Map<String, Any?>) -> ToolResult {
    override suspend fun invoke(input: Map<String, Any?>): ToolResult {
        val doctype = ToolUtils.stringArg("doctype", input)
        // Fields and filters are turned into JSON strings by listAdapter only when given as lists,
        // and null is passed otherwise.
        val fields = (input["fields"] as? List<*>)?.let { registry.listAdapter.toJson(it) }
        val filters = (input["filters"] as? List<*>)?.let { registry.listAdapter.toJson(it) }
        // A missing or non-numeric limit gives 20, and other values are clamped to 1..100, so 250
        // becomes 100, 0 becomes 1 and 2.7 becomes 2.
        val limit = (input["limit"] as? Number)?.toInt()?.coerceIn(1, 100) ?: 20
        val orderBy = input["order_by"] as? String
        val resp = registry.frappeApi.listDocuments(doctype, fields, filters, limit, orderBy)
        if (!resp.raw().isSuccessful) {
            val err = resp.errorBody()?.string().orEmpty()
            return ErrorResult(if (resp.raw().code == 403) ToolUtils.parseDenial(err) ?: "Access denied (403)" else err.take(500).ifBlank { "HTTP ${resp.raw().code}" })
        }
        val data = resp.body() ?: return ErrorResult("ERPNext returned empty body")
        val json = registry.mapAdapter.toJson(mapOf("results" to data.data))
        return SuccessResult(json)
    }
}
