/*
 * Removes one numbered step from a Station Procedure document in ERPNext. It fetches the document,
 * drops the matching step, closes the gap in numbering, bumps the version and writes the whole
 * document back. Fetch, lookup and update failures come back as ErrorResult. A missing or
 * non-numeric step_number throws instead.
 */
package app.erp.tools

class DeleteProcedureStep(private val registry: ErpToolRegistry) : suspend (Map<String, Any?>) -> ToolResult {
    override suspend fun invoke(data: Map<String, Any?>): ToolResult {
        val name = ToolUtils.stringArg("procedure_name", data)
        // A fractional number such as 2.7 is truncated to step 2 by toInt.
        val stepNumber = (data["step_number"] as? Number)?.toInt()
            ?: throw IllegalArgumentException("step_number must be an integer")
        val getResp = registry.frappeApi.getDocument("Station Procedure", name)
        if (!getResp.isSuccessful) return ErrorResult(
            "ERPNext call failed: ${getResp.code()} ${getResp.errorBody()?.string()?.take(500) ?: "HTTP ${getResp.code()}"}")
        val doc = getResp.body()?.data?.toMutableMap()
            ?: return ErrorResult("Procedure not found: $name")
        @Suppress("UNCHECKED_CAST")
        val steps = ((doc["steps"] as? List<*>) ?: emptyList<Any>()).filterIsInstance<Map<String, Any>>().toMutableList()
        // removeAll drops every step with this number, so duplicate numbers all go at once.
        val removed = steps.removeAll { (it["step_number"] as? Number)?.toInt() == stepNumber }
        if (!removed) return ErrorResult("Step $stepNumber not found in procedure $name")
        // Steps after the deleted one move down by one
        val renumbered = steps.map { step ->
            val num = (step["step_number"] as? Number)?.toInt() ?: 0
            // Example: deleting step 2 from 1,2,3,4 leaves 1,3,4, which becomes 1,2,3. A step with
            // no number counts as 0 and stays as is.
            if (num > stepNumber) step.toMutableMap().also { it["step_number"] = num - 1 }
            else step
        }
        // A document with no numeric version is treated as version 1, so it is saved as version 2.
        val currentVersion = (doc["version"] as? Number)?.toInt() ?: 1
        doc["steps"] = renumbered; doc["version"] = currentVersion + 1
        val updResp = registry.frappeApi.updateDocument("Station Procedure", name, doc)
        if (!updResp.isSuccessful) {
            val errBody = updResp.errorBody()?.string() ?: ""
            val msg = when (updResp.code()) {
                403 -> ToolUtils.parseDenial(errBody) ?: "Access denied (403)"
                else -> errBody.take(500).ifBlank { "HTTP ${updResp.code()}" }
            }
            return ErrorResult(msg)
        }
        // The update's body is only checked for presence. The reported version is the one computed
        // here.
        updResp.body() ?: return ErrorResult("ERPNext returned empty body")
        return SuccessResult(registry.mapAdapter.toJson(mapOf("deleted" to true, "version" to (currentVersion + 1))))
    }
}
