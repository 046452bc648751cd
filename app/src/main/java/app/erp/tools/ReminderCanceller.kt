/*
 * Cancels the reminder named by the reminder_id input through the reminder manager, then replies
 * with JSON that echoes that id beside a cancelled flag.
 */
package app.erp.tools

class ReminderCanceller(private val registry: ErpToolRegistry) : suspend (Map<String, Any?>) -> ToolResult {
    override suspend fun invoke(input: Map<String, Any?>): ToolResult {
        val id = ToolUtils.stringArg("reminder_id", input)
        // The reply reports cancelled=true whenever cancel returns without throwing.
        registry.reminderManager.cancel(id)
        return SuccessResult(registry.mapAdapter.toJson(mapOf("cancelled" to true, "reminder_id" to id)))
    }
}
