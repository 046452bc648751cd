package app.guided

import kotlinx.coroutines.flow.MutableStateFlow

/** Whether the on-device step-by-step guide runs a Station Procedure; the guided-mode tools set it. */
class GuidedModeManager {
    val state = MutableStateFlow<GuidedModeState>(GuidedModeOff)
}

sealed class GuidedModeState

object GuidedModeOff : GuidedModeState()

data class GuidedModeActive(val procedureName: String, val steps: List<ProcedureStep>) : GuidedModeState()

/** One step of a Station Procedure, as the guide shows it. */
data class ProcedureStep(
    val stepNumber: Int,
    val instruction: String,
    val safetyCritical: Boolean,
    val photoRequired: Boolean,
    val warningText: String?,
    val requiresConfirmation: Boolean,
    val expectedDuration: Int?,
    val notes: String?,
)
