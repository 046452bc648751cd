/*
 * Ignores its input and returns the pending reminders from reminderDao as JSON, with their count
 * and each reminder's id, message, trigger type, trigger time and ERP event.
 */
package app.erp.tools

class ReminderLister(private val registry: ErpToolRegistry) : suspend (Map<String, Any?>) -> ToolResult {
    override suspend fun invoke(input: Map<String, Any?>): ToolResult {
        val reminders = registry.reminderDao.getPending()
        val json = registry.mapAdapter.toJson(mapOf(
            "count" to reminders.size,
            "reminders" to reminders.map { r -> mapOf("id" to r.id, "message" to r.message, "triggerType" to r.triggerType, "triggerAtMs" to r.triggerAtMs, "erpEvent" to r.erpEvent) }
        ))
        return SuccessResult(json)
    }
}
