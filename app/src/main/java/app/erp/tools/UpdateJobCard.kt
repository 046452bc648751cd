/*
 * Sends a partial Job Card update that holds only the quantity and notes arguments present in the
 * call, and returns ERPNext's updated data under an updated key. Errors are mapped the same way as
 * in the other Job Card tools.
 */
package app.erp.tools

/**
 * Partial update of a Job Card. Any field combination of completed_qty,
 * process_loss_qty, notes is accepted — only fields explicitly set are
 * written.
 */
internal class UpdateJobCard(private val registry: ErpToolRegistry) : suspend (Map<String, Any?>) -> ToolResult {
    override suspend fun invoke(args: Map<String, Any?>): ToolResult {
        val name = ToolUtils.stringArg("job_card_name", args)
        val updates = mutableMapOf<String, Any>()
        // Values are forwarded as given, with no type conversion, and a key mapped to null counts
        // as absent because ?.let skips it.
        args["completed_qty"]?.let { updates["completed_qty"] = it }
        args["process_loss_qty"]?.let { updates["process_loss_qty"] = it }
        args["notes"]?.let { updates["notes"] = it }
        // With args holding only job_card_name, the map stays empty and this error is returned, so
        // no update call is made.
        if (updates.isEmpty()) {
            return ErrorResult("At least one of completed_qty, process_loss_qty, or notes is required")
        }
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
        return SuccessResult(registry.mapAdapter.toJson(mapOf("updated" to body.data)))
    }
}
