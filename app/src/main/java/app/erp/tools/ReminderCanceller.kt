package app.erp.tools

class ReminderCanceller(private val service: ErpToolRegistry) : suspend (Map<String, Any?>) -> ToolResult {
    override suspend fun invoke(input: Map<String, Any?>): ToolResult {
        val id = ToolUtils.stringArg("reminder_id", input)
        // The reply reports cancelled=true whenever cancel returns without throwing.
        service.reminderManager.cancel(id)
        return SuccessResult(service.mapAdapter.toJson(mapOf("cancelled" to true, "reminder_id" to id)))
    }
}
