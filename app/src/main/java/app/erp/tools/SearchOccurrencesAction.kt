/*
 * Looks up realWord in each requested doctype, or in the default list when none is given. Doctypes
 * with hits and doctypes whose HTTP call failed are gathered into one JSON result. That result is
 * a SuccessResult even when every lookup fails.
 */
package app.erp.tools

class SearchOccurrencesAction(private val registry: ErpToolRegistry) : suspend (Map<String, Any?>) -> ToolResult {
    override suspend fun invoke(input: Map<String, Any?>): ToolResult {
        val realWord = ToolUtils.stringArg("realWord", input)
        // Non-string entries are dropped. An absent list, or one left empty after filtering, falls
        // back to ToolUtils.defaultDoctypes.
        val doctypes = (input["doctypes"] as? List<*>)?.filterIsInstance<String>()?.takeIf { it.isNotEmpty() }
            ?: ToolUtils.defaultDoctypes

        val occurrences = mutableListOf<Map<String, Any?>>()
        val errors = mutableListOf<Map<String, Any?>>()
        for (dt in doctypes) {
            val response = registry.frappeApi.getDocList(dt, realWord, null, 20)
            if (response.raw().isSuccessful) {
                val results = response.body()?.message as? List<*> ?: emptyList<Any>()
                // Doctypes with no matches, or with a body that is not a list, are left out of
                // occurrences entirely.
                if (results.isNotEmpty()) occurrences.add(mapOf("doctype" to dt, "results" to results))
            } else {
                errors.add(mapOf("doctype" to dt, "status" to response.raw().code))
            }
        }
        val result = mutableMapOf<String, Any?>("occurrences" to occurrences)
        // The errors key appears only when at least one doctype returned a non-success status.
        if (errors.isNotEmpty()) result["errors"] = errors
        return SuccessResult(registry.mapAdapter.toJson(result))
    }
}
