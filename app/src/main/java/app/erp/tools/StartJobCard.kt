package app.erp.tools

/**
 * Start a Job Card: sets status=Work In Progress and actual_start_date=now.
 *
 * A 403 from ERPNext is returned as an ErrorResult carrying the parsed
 * denial message.
 */
internal class StartJobCard(private val registry: ErpToolRegistry) : suspend (Map<String, Any?>) -> ToolResult {
    override suspend fun invoke(args: Map<String, Any?>): ToolResult {
        val name = ToolUtils.stringArg("job_card_name", args)
        // Status and start time go in one update request, so both are written together or the
        // request fails as a whole.
        val updates = mapOf(
            "status" to "Work In Progress",
            "actual_start_date" to ToolUtils.nowTimestamp(),
        )
        // A 403 response is turned into the parsed denial text, or a fixed message when none can
        // be parsed.
        val resp = registry.frappeApi.updateDocument("Job Card", name, updates)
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
        // "started" carries the document data returned by the update.
        return SuccessResult(registry.mapAdapter.toJson(mapOf("started" to body.data)))
    }
}
