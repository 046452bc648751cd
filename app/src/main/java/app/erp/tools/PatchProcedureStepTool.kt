/*
 * Changes one step of a Station Procedure by reading the whole document, merging the patch into
 * the first step with the requested step_number, raising version and writing the full document
 * back. The read must succeed and the step must exist before any write happens, so a missing step
 * leaves the stored document unchanged.
 */
package app.erp.tools

internal class PatchProcedureStepTool(private val registry: ErpToolRegistry) : suspend (Map<String, Any?>) -> ToolResult {
    override suspend fun invoke(args: Map<String, Any?>): ToolResult {
        val procedureName = ToolUtils.stringArg("procedure_name", args)
        val stepNumber = (args["step_number"] as? Number)?.toInt() ?: throw IllegalArgumentException("step_number must be an integer")
        @Suppress("UNCHECKED_CAST")
        val patch = (args["patch"] as? Map<String, Any?>) ?: emptyMap()

        val originalResp = registry.frappeApi.getDocument("Station Procedure", procedureName)
        if (!originalResp.isSuccessful) return ErrorResult(
            "ERPNext call failed: ${originalResp.code()} ${originalResp.errorBody()?.string()?.take(500)
                ?: "HTTP ${originalResp.code()}"}"
        )
        val original = originalResp.body()?.data ?: return ErrorResult("Procedure not found: $procedureName")

        val updated = original.toMutableMap()
        val steps = (updated["steps"] as? List<*>)?.toMutableList() ?: mutableListOf()
        var found = false

        for (i in 0 until steps.size) {
            val s = steps[i]
            // Stored numbers such as 4.0 compare as 4, and strings such as "4" are parsed, so both
            // match step 4.
            if (s is Map<*, *> && ((s["step_number"] as? Number)?.toInt() ?: s["step_number"]?.toString()?.toIntOrNull()) == stepNumber) {
                // Patch a copy of the step so the original document map stays untouched
                @Suppress("UNCHECKED_CAST")
                val stepMap = (s as Map<String, Any?>).toMutableMap()
                // Patch keys overwrite existing step keys and add new ones; keys absent from the
                // patch keep their values.
                stepMap.putAll(patch)
                steps[i] = stepMap
                found = true
                break
            }
        }

        if (!found) return ErrorResult("Step $stepNumber not found in procedure $procedureName")

        // A missing or non-numeric version counts as 1, so it is stored as 2; a version of 3
        // becomes 4.
        val currentVersion = (updated["version"] as? Number)?.toInt() ?: 1
        updated["steps"] = steps
        updated["version"] = currentVersion + 1

        val resp = registry.frappeApi.updateDocument("Station Procedure", procedureName, updated)
        if (!resp.isSuccessful) return ErrorResult(
            if (resp.code() == 403) ToolUtils.parseDenial(resp.errorBody()?.string().orEmpty())
                ?: "Access denied (403)"
            else resp.errorBody()?.string()?.take(500)?.ifBlank { "HTTP ${resp.code()}" }
                ?: "HTTP ${resp.code()}"
        )
        if (resp.body() == null) return ErrorResult("ERPNext returned empty body")

        val json = registry.mapAdapter.toJson(mapOf("updated" to true, "version" to (currentVersion + 1)))
        return SuccessResult(json)
    }
}
