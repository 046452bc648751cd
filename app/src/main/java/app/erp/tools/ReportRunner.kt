/*
 * Runs a named query report through frappeApi and returns the response's message as JSON under a
 * "report" key. Only names in ToolUtils.ALLOWED_REPORTS are accepted.
 */
package app.erp.tools

class ReportRunner(private val registry: ErpToolRegistry) : suspend (Map<String, Any?>) -> ToolResult {
    override suspend fun invoke(input: Map<String, Any?>): ToolResult {
        val reportName = ToolUtils.stringArg("report_name", input)
        // An unknown name is refused before any network call, and the error lists every allowed
        // name.
        if (reportName !in ToolUtils.ALLOWED_REPORTS)
            return ErrorResult("Unknown report: $reportName. Allowed: ${ToolUtils.ALLOWED_REPORTS.joinToString(", ")}")

        val filters = input["filters"] as? Map<*, *>
        val body = buildMap<String, Any?> {
            put("report_name", reportName)
            // Filters that are absent or not a map are left out of the body rather than sent as
            // null.
            if (filters != null) put("filters", filters)
        }

        val resp = registry.frappeApi.runQueryReport(body)
        if (!resp.raw().isSuccessful) {
            val err = resp.errorBody()?.string().orEmpty()
            // A 403 prefers the message from parseDenial. Other errors are cut to 500
            // characters, and a blank body falls back to the HTTP code.
            return ErrorResult(if (resp.raw().code == 403) ToolUtils.parseDenial(err) ?: "Access denied (403)" else err.take(500).ifBlank { "HTTP ${resp.raw().code}" })
        }
        val data = resp.body() ?: return ErrorResult("ERPNext returned empty body")
        // The result comes from message, not data as in the document tools.
        val json = registry.mapAdapter.toJson(mapOf("report" to data.message))
        return SuccessResult(json)
    }
}
