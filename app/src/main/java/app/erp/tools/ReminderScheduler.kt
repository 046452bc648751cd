/*
 * Schedules a reminder through reminderManager, either at a given time or on an event condition,
 * optionally tied to a document name, and returns the new id as JSON. A time string is matched
 * against several patterns and turned into epoch milliseconds.
 */
package app.erp.tools

import java.text.SimpleDateFormat
import java.util.Locale

class ReminderScheduler(private val registry: ErpToolRegistry) : suspend (Map<String, Any?>) -> ToolResult {
    override suspend fun invoke(input: Map<String, Any?>): ToolResult {
        val message = ToolUtils.stringArg("message", input)
        val triggerTime = input["trigger_time"] as? String
        val eventCondition = input["event_condition"] as? String
        val docName = input["doc_name"] as? String

        // At least one trigger is required, and if both are given, both are passed to schedule.
        if (triggerTime == null && eventCondition == null)
            return ErrorResult("Provide either trigger_time (time-based) or event_condition (event-based)")

        val triggerMs = if (triggerTime != null) {
            // The patterns are tried in this order, so a space-separated time without seconds
            // fails the first three and parses with the last. Parsing uses the device's default
            // time zone.
            val formats = listOf("yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm")
            var parsed: java.util.Date? = null
            // Use the first format that parses; otherwise try the next one
            for (fmt in formats) {
                try { parsed = SimpleDateFormat(fmt, Locale.US).parse(triggerTime); break } catch (e: Exception) {}
            }
            if (parsed == null) return ErrorResult("Cannot parse trigger_time '$triggerTime'. Use YYYY-MM-DD HH:MM:SS.")
            parsed.time
        } else null

        // triggerMs is null for an event-only reminder.
        val id = registry.reminderManager.schedule(message, triggerMs, eventCondition, docName)
        return SuccessResult(registry.mapAdapter.toJson(mapOf("scheduled" to true, "reminder_id" to id, "message" to message)))
    }
}
