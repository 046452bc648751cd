/*
 * Fetches a Station Procedure through the registry's Frappe API, turns its steps into
 * ProcedureStep values sorted by number, and sets the shared guided-mode state to active for that
 * procedure. A failed fetch, a missing body, or no usable steps each return an ErrorResult before
 * the state is touched. On success it logs the entry and replies with the step count and the first
 * step as JSON.
 */
package app.erp.tools

import app.guided.GuidedModeActive
import app.guided.ProcedureStep
import app.logging.AppLogger

class EnterGuidedMode(private val registry: ErpToolRegistry) : suspend (Map<String, Any?>) -> ToolResult {
    override suspend fun invoke(data: Map<String, Any?>): ToolResult {
        val procedureName = ToolUtils.stringArg("procedure_name", data)
        val resp = registry.frappeApi.getDocument("Station Procedure", procedureName)

        if (!resp.isSuccessful) {
            return ErrorResult(
                "ERPNext call failed: ${resp.code()} ${resp.errorBody()?.string()?.take(500) ?: "HTTP ${resp.code()}"}"
            )
        }

        val doc = resp.body()?.data
            ?: return ErrorResult("Procedure not found: $procedureName")

        @Suppress("UNCHECKED_CAST")
        val rawSteps = (doc["steps"] as? List<*>) ?: emptyList<Any>()
        // Entries that are not maps or have no numeric step_number are dropped, and the rest are
        // sorted after mapping, so stored steps 3,1,2 become 1,2,3.
        val steps = rawSteps.mapNotNull { s ->
            @Suppress("UNCHECKED_CAST")
            val stepMap = s as? Map<String, Any?> ?: return@mapNotNull null
            // A flag that is missing or not a number reads as null, and null != 0 is true, so it
            // counts as set; only an explicit 0 clears it.
            ProcedureStep(
                stepNumber = (stepMap["step_number"] as? Number)?.toInt() ?: return@mapNotNull null,
                instruction = stepMap["instruction"] as? String ?: "",
                safetyCritical = (stepMap["safety_critical"] as? Number)?.toInt() != 0,
                photoRequired = (stepMap["photo_required"] as? Number)?.toInt() != 0,
                warningText = stepMap["warning_text"] as? String,
                requiresConfirmation = (stepMap["requires_confirmation"] as? Number)?.toInt() != 0,
                expectedDuration = (stepMap["expected_duration_mins"] as? Number)?.toInt(),
                notes = stepMap["notes"] as? String
            )
        }.sortedBy { it.stepNumber }

        if (steps.isEmpty()) {
            return ErrorResult("Procedure '$procedureName' has no steps")
        }

        // State changes only after the non-empty check, so a procedure with no steps leaves the
        // current mode as it was.
        registry.guidedModeManager.state.value = GuidedModeActive(procedureName, steps)
        AppLogger.log(
            "GuidedModeManager: entered '%s' (%d steps)", procedureName, steps.size)

        // The reply carries the first step of the procedure
        val firstStep = steps.first()
        // The step_1 key holds the lowest-numbered step even when that is not 1; steps 2 and 5
        // give step 2 here. Duration and notes are left out of the reply.
        return SuccessResult(
            registry.mapAdapter.toJson(mapOf(
                "entered" to true,
                "procedure" to procedureName,
                "total_steps" to steps.size,
                "step_1" to mapOf(
                    "step_number" to firstStep.stepNumber,
                    "instruction" to firstStep.instruction,
                    "safety_critical" to firstStep.safetyCritical,
                    "photo_required" to firstStep.photoRequired,
                    "warning_text" to firstStep.warningText,
                    "requires_confirmation" to firstStep.requiresConfirmation
                )
            ))
        )
    }
}
