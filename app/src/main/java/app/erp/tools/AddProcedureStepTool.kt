package app.erp.tools

/**
 * Inserts a step into a Station Procedure right after `after_step`.
 * Every step whose step_number is at or above the new position is
 * shifted by 1.
 *
 * Flow:
 *   1. Fetch the current procedure (full doc).
 *   2. Sort existing steps by step_number.
 *   3. Shift every step from `after_step + 1` on by 1.
 *   4. Insert the new step as number `after_step + 1`.
 *   5. Bump parent `version` (or default to 2 if missing).
 *   6. Save the modified steps array back.
 */
class AddProcedureStepTool(
    private val registry: ErpToolRegistry,
) : suspend (Map<String, Any?>) -> ToolResult {
    override suspend fun invoke(data: Map<String, Any?>): ToolResult {
        val procedureName = ToolUtils.stringArg("procedure_name", data)
        // A missing or non-numeric after_step throws instead of returning an ErrorResult. A
        // fractional value is truncated, so 2.7 inserts after step 2.
        val afterStep = (data["after_step"] as? Number)?.toInt()
            ?: throw IllegalArgumentException("after_step must be an integer")
        val instruction = ToolUtils.stringArg("instruction", data)

        val getResp = registry.frappeApi.getDocument("Station Procedure", procedureName)
        if (!getResp.isSuccessful) {
            val msg = getResp.errorBody()?.string()?.take(500)
                ?: "HTTP ${getResp.code()}"
            return ErrorResult("ERPNext call failed: ${getResp.code()} $msg")
        }
        val doc = getResp.body()?.data?.toMutableMap()
            ?: return ErrorResult("Procedure not found: $procedureName")

        // Keep only map entries, sorted by step_number.
        val existingSteps = ((doc["steps"] as? List<*>) ?: emptyList<Any?>())
            .filterIsInstance<Map<String, Any?>>()
            .sortedBy { (it["step_number"] as? Number)?.toInt() ?: 0 }
            .toMutableList()

        // Example: after_step 2 with steps 1,2,3,4 gives insertNumber 3, and the old steps 3 and 4
        // become 4 and 5.
        val insertNumber = afterStep + 1

        // Renumber: any step at or above insertNumber bumps by 1.
        val renumbered = existingSteps.map { step ->
            val n = (step["step_number"] as? Number)?.toInt() ?: 0
            // Shifting every qualifying step by one keeps the sorted order, which the index search
            // below relies on. A step without a number counts as 0 and is shifted only when
            // after_step is negative. Shifted steps are copies; the others are passed on
            // unchanged.
            if (n >= insertNumber) step.toMutableMap().also { it["step_number"] = n + 1 } else step
        }.toMutableList()

        // Each flag becomes 1 only when its argument is exactly Boolean true. A string "true" or
        // the number 1 gives 0.
        val newStep = mutableMapOf<String, Any?>(
            "step_number" to insertNumber,
            "instruction" to instruction,
            "safety_critical" to (if (data["safety_critical"] == true) 1 else 0),
            "photo_required" to (if (data["photo_required"] == true) 1 else 0),
            "warning_text" to data["warning_text"] as? String,
            "requires_confirmation" to (if (data["requires_confirmation"] == true) 1 else 0),
            "expected_duration_mins" to (data["expected_duration_mins"] as? Number)?.toInt(),
            "notes" to data["notes"] as? String,
            "parenttype" to "Station Procedure",
            "parentfield" to "steps",
            "parent" to procedureName,
            "doctype" to "Station Procedure Step",
        )

        // Insert before the first shifted step, or at the end if there is none.
        val insertIndex = renumbered.indexOfFirst {
            ((it["step_number"] as? Number)?.toInt() ?: 0) > insertNumber
        }
        // Every shifted step now has a number above insertNumber, so the first one marks the slot.
        // If there is none, the new step is appended.
        if (insertIndex < 0) renumbered.add(newStep) else renumbered.add(insertIndex, newStep)

        // A missing or non-numeric version counts as 1, so the saved version becomes 2.
        val currentVersion = (doc["version"] as? Number)?.toInt() ?: 1
        val newVersion = currentVersion + 1

        doc["steps"] = renumbered
        doc["version"] = newVersion

        // The whole fetched document is sent back, so fields this tool does not touch are written
        // as well.
        val updateResp = registry.frappeApi.updateDocument("Station Procedure", procedureName, doc)
        if (!updateResp.isSuccessful) {
            val rawErr = updateResp.errorBody()?.string() ?: ""
            val userMessage = when {
                // Only a 403 tries to pull a server message out of the body. Other codes show up
                // to 500 raw characters, or the status code if the body is blank.
                updateResp.code() == 403 ->
                    ToolUtils.parseDenial(rawErr) ?: "Access denied (403)"
                else -> rawErr.take(500).ifBlank { "HTTP ${updateResp.code()}" }
            }
            return ErrorResult(userMessage)
        }
        // A successful response with no body is still reported as a failure.
        updateResp.body() ?: return ErrorResult("ERPNext returned empty body")

        val jsonStr = registry.mapAdapter.toJson(mapOf(
            "added" to true,
            "step_number" to insertNumber,
            "version" to newVersion,
        ))
        return SuccessResult(jsonStr)
    }
}
