/*
 * Records a finished guided procedure run by creating a Station Procedure Log in ERPNext, with
 * guided_mode fixed at 1 and the current timestamp. It returns the created document's data as
 * JSON. HTTP failures become ErrorResult, with a denial message for 403.
 */
package app.erp.tools

class LogProcedureCompletion(private val registry: ErpToolRegistry) : suspend (Map<String, Any?>) -> ToolResult {
    override suspend fun invoke(logData: Map<String, Any?>): ToolResult {
        val data = mutableMapOf<String, Any?>(
            "procedure" to ToolUtils.stringArg("procedure_name", logData),
            "actual_duration_mins" to (logData["duration_mins"] as? Number)?.toInt(),
            "steps_completed" to (logData["steps_completed"] as? Number)?.toInt(),
            "guided_mode" to 1,
            "completed_at" to ToolUtils.nowTimestamp()
        )
        // Optional fields are sent only when their key holds a non-null value. A non-numeric count
        // is still sent, as null.
        logData["steps_skipped"]?.let { data["steps_skipped"] = (it as? Number)?.toInt() }
        logData["photos_taken"]?.let { data["photos_taken"] = (it as? Number)?.toInt() }
        logData["notes"]?.let { data["notes"] = it }
        val resp = registry.frappeApi.createDocument("Station Procedure Log", data)
        if (!resp.isSuccessful) {
            val errBody = resp.errorBody()?.string() ?: ""
            val msg = when (resp.code()) {
                403 -> ToolUtils.parseDenial(errBody) ?: "Access denied (403)"
                else -> errBody.take(500).ifBlank { "HTTP ${resp.code()}" }
            }
            return ErrorResult(msg)
        }
        val body = resp.body() ?: return ErrorResult("ERPNext returned empty body")
        return SuccessResult(registry.mapAdapter.toJson(mapOf("logged" to body.data)))
    }
}
