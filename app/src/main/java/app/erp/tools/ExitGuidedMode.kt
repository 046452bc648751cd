/*
 * Turns guided mode off by writing GuidedModeOff to the manager's shared state, logs it, and
 * reports success as JSON, ignoring the input map.
 */
package app.erp.tools

import app.guided.GuidedModeOff
import app.logging.AppLogger

class ExitGuidedMode(private val registry: ErpToolRegistry) : suspend (Map<String, Any?>) -> ToolResult {
    override suspend fun invoke(data: Map<String, Any?>): ToolResult {
        registry.guidedModeManager.state.value = GuidedModeOff
        AppLogger.log("GuidedModeManager: exited guided mode")
        return SuccessResult(
            registry.mapAdapter.toJson(mapOf("exited" to true))
        )
    }
}
