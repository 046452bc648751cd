/*
 * Marks one Job Card, named by job_card_name, as completed through an ERPNext document update and
 * returns the server's updated data under a completed key. A failed call returns an ErrorResult
 * holding the denial text for a 403, up to 500 characters of the error body, or the HTTP status
 * when that body is blank.
 */
package app.erp.tools

/** Complete a Job Card: sets status=Completed and actual_end_date=now. */
internal class CompleteJobCard(private val registry: ErpToolRegistry) : suspend (Map<String, Any?>) -> ToolResult {
    override suspend fun invoke(args: Map<String, Any?>): ToolResult {
        val name = ToolUtils.stringArg("job_card_name", args)
        val updates = mapOf(
            "status" to "Completed",
            "actual_end_date" to ToolUtils.nowTimestamp(),
        )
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
        return SuccessResult(registry.mapAdapter.toJson(mapOf("completed" to body.data)))
    }
}
