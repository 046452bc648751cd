/*
 * Fetches one Station Procedure and returns the step whose step_number equals the requested one,
 * as JSON under a step key. A failed fetch, an empty body and a missing step each return an
 * ErrorResult, while a missing step_number argument throws instead.
 */
package app.erp.tools

internal class GetProcedureStepTool(private val registry: ErpToolRegistry) : suspend (Map<String, Any?>) -> ToolResult {
    override suspend fun invoke(args: Map<String, Any?>): ToolResult {
        val procedureName = ToolUtils.stringArg("procedure_name", args)
        // A Number is truncated, so 2.9 selects step 2; a string such as "2" fails the cast and
        // throws.
        val stepNumber = (args["step_number"] as? Number)?.toInt() ?: throw IllegalArgumentException("step_number must be an integer")

        val getResp = registry.frappeApi.getDocument("Station Procedure", procedureName)
        if (!getResp.isSuccessful) return ErrorResult(
            "ERPNext call failed: ${getResp.code()} ${getResp.errorBody()?.string()?.take(500)
                ?: "HTTP ${getResp.code()}"}"
        )
        val doc = getResp.body()?.data ?: return ErrorResult("Procedure not found: $procedureName")

        // A document with no steps list, or with steps of another type, is searched as empty and
        // so gives the not-found error.
        val steps = doc["steps"] as? List<*> ?: emptyList<Any?>()
        val step = steps.firstOrNull { s ->
            val stepMap = s as? Map<*, *> ?: return@firstOrNull false
            val number = stepMap["step_number"] ?: return@firstOrNull false
            // JSON numbers arrive as Double (3.0), and a string "3" matches 3 too. The first match
            // wins.
            ((number as? Number)?.toInt() ?: number.toString().toIntOrNull()) == stepNumber
        }

        if (step == null) return ErrorResult("Step $stepNumber not found in procedure $procedureName")

        val json = registry.mapAdapter.toJson(mapOf("step" to step))
        return SuccessResult(json)
    }
}
