/*
 * Builds a filtered, sorted list query for Job Cards and returns ERPNext's rows under a jobs key.
 * The field names and filters are serialized to JSON strings with the registry's list adapter
 * before they are passed to listDocuments.
 */
package app.erp.tools

/**
 * Lists up to five open or in-progress Job Cards, scoped to a Workstation when supplied.
 *
 * Returns a compact {"jobs": [...]} summary with only a few fields per card.
 */
internal class ListJobCards(private val registry: ErpToolRegistry) : suspend (Map<String, Any?>) -> ToolResult {
    override suspend fun invoke(args: Map<String, Any?>): ToolResult {
        val workstation = args["workstation"] as? String
        // Each filter is a [field, operator, value] triple, and the status filter is always
        // present, so an added workstation filter only narrows it further.
        val filters = mutableListOf<List<Any>>(listOf("status", "in", listOf("Open", "Work In Progress")))
        // A missing, non-string or blank workstation is ignored, which leaves cards from every
        // workstation in the results.
        if (!workstation.isNullOrBlank()) filters.add(listOf("workstation", "=", workstation))

        val fields = registry.listAdapter.toJson(
            listOf("name", "work_order", "operation", "workstation", "status",
                "expected_start_date", "completed_qty", "for_quantity")
        )
        val filtersJson = registry.listAdapter.toJson(filters)
        val resp = registry.frappeApi.listDocuments(
            docType = "Job Card",
            fields = fields,
            filters = filtersJson,
            limit = 5,
            orderBy = "expected_start_date asc",
        )
        if (!resp.isSuccessful) {
            val body = resp.errorBody()?.string().orEmpty()
            val msg = if (resp.code() == 403) {
                ToolUtils.parseDenial(body) ?: "Access denied (403)"
            } else {
                body.take(500).ifBlank { "HTTP ${resp.code()}" }
            }
            return ErrorResult(msg)
        }
        val body = resp.body() ?: return ErrorResult("ERPNext returned empty body")
        return SuccessResult(registry.mapAdapter.toJson(mapOf("jobs" to body.data)))
    }
}
