package app.erp.tools

internal class GetProcedureStepTool(private val owner: ErpToolRegistry) {
    suspend fun execute(args: Map<String, Any?>): ToolResult {
        val procedureName = requireString("procedure_name", args)
        // Any Number is accepted and truncated, so 2.7 becomes step 2.
        val stepNumber = (args["step_number"] as? Number)?.toInt() ?: throw IllegalArgumentException("step_number must be an integer")

        val getResp = owner.getFrappeApi().getDocument("Station Procedure", procedureName)
        if (!getResp.isSuccessful) return ErrorResult(
            "ERPNext call failed: ${getResp.code()} ${getResp.errorBody()?.string()?.take(500)
                ?: "HTTP ${getResp.code()}"}"
        )
        val doc = getResp.body()?.data ?: return ErrorResult("Procedure not found: $procedureName")

        // A missing or non-list steps field counts as no steps, so the lookup reports the step as
        // not found.
        val steps = doc["steps"] as? List<*> ?: emptyList<Any?>()
        val step = steps.firstOrNull { s ->
            val sMap = s as? Map<*, *> ?: return@firstOrNull false
            val sn = sMap["step_number"] ?: return@firstOrNull false
            // Step numbers are compared through toString, so the string "3" matches 3. A value of
            // 3.0 gives "3.0", which never matches. The first match wins.
            sn.toString().toIntOrNull() == stepNumber
        }

        if (step == null) return ErrorResult("Step $stepNumber not found in procedure $procedureName")

        val json = owner.mapAdapter.toJson(mapOf("step" to step))
        return ToolResult.SuccessResult(json)
    }
}
