/*
 * Runs one AI tool call by name: it looks up the tool, decodes the JSON arguments into a map and
 * cleans every string inside it with the keyword sanitizer. For tools that need confirmation, it
 * builds a confirmation summary and suspends on the gate until the user decides. It then calls the
 * handler and turns failures into error, cancelled or offline results. The confirmation request is
 * kept in a local variable so that a later success can record an undo window naming the same
 * document.
 */
package app.erp.tools

import app.offline.OfflineQueueRepository
import app.store.KeywordSanitizer
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.io.IOException

/**
 * Runs the confirm/execute lifecycle for a single AI tool call.
 *
 * Call sequence per tool invocation
 * ──────────────────────────────────
 *  1. Look up tool in registry         → ErrorResult if the tool is unknown
 *  2. Parse JSON args                  → ErrorResult if the args are malformed
 *  3. Sanitize all String args
 *  4. If requiresConfirmation          → show dialog, wait for user gate
 *  5. If CANCEL                        → return CancelledResult immediately
 *  6. If CONFIRM                       → invoke handler with sanitized args
 *  7. On IOException + confirmation    → attempt offline queue
 *  8. Otherwise                        → return ErrorResult
 *
 * On success of a confirmed op, the gate state is set with a reset time
 * 5 s ahead.
 */
class ToolExecutor(
    private val registry: ErpToolRegistry,
    private val gate: ConfirmationGate,
    private val sanitizer: KeywordSanitizer,
    private val offlineQueueRepository: OfflineQueueRepository,
    moshi: Moshi
) {

    /**
     * Moshi decodes an untyped JSON value as a Map, a List, a String, a Boolean or a Double, so
     * numeric arguments reach handlers as Double.
     */
    private val argsAdapter: JsonAdapter<Map<String, Any?>> = moshi.adapter(
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
    )

    suspend fun execute(name: String, argsJson: String): ToolResult {
        val tool = registry.find(name)
            ?: return ErrorResult("Unknown tool: $name")

        // Parse args with explicit error handling
        val parsedArgs: Map<String, Any?> = try {
            // Moshi returns null for the JSON literal null, so that input becomes an empty
            // argument map instead of an error.
            argsAdapter.fromJson(argsJson) ?: emptyMap()
        } catch (e: Exception) {
            // This catches both malformed JSON and valid JSON that is not an object, such as
            // "[1]". It returns before any dialog is shown or any handler runs.
            return ErrorResult("Could not parse tool arguments: ${e.message}")
        }

        // Sanitize all string values before passing to handler
        val sanitizedArgs = parsedArgs.mapValues { (_, v) -> sanitize(v) }

        // This stays null for tools without confirmation. It lets the success path reuse the
        // docType and docName the user saw.
        var confirmedRequest: ConfirmationRequest? = null
        if (tool.requiresConfirmation) {
            // For erpnext_make, a method such as "a.b.make_delivery_note" gives "delivery_note",
            // which becomes "Delivery Note". A method with no ".make_" gives an empty string,
            // which ends as "?".
            val docType = when (name) {
                "start_job", "complete_job", "progress_job" -> "Job Card"
                "update_procedure_step", "log_procedure_completion",
                "add_procedure_step", "delete_procedure_step" -> "Station Procedure"
                "set_reminder", "cancel_reminder" -> "Reminder"
                "keyword_add" -> "Keyword"
                // The doctype the make_* method makes, e.g. "…make_delivery_note" gives "Delivery Note".
                "erpnext_make" -> (sanitizedArgs["method"] as? String)?.substringAfterLast(".make_", "")
                    ?.split('_')?.joinToString(" ") { it.replaceFirstChar(Char::uppercase) }?.ifBlank { null } ?: "?"
                else -> sanitizedArgs["doctype"] as? String ?: "?"
            }
            // For other tools, the first key holding a String wins, checked in the order name,
            // docname, docName, source_name. The result may be null.
            val docName = when (name) {
                "start_job", "complete_job", "progress_job" -> sanitizedArgs["job_card_name"] as? String
                "update_procedure_step", "log_procedure_completion",
                "add_procedure_step", "delete_procedure_step" -> sanitizedArgs["procedure_name"] as? String
                "cancel_reminder" -> sanitizedArgs["reminder_id"] as? String
                else -> sanitizedArgs["name"] as? String ?: sanitizedArgs["docname"] as? String
                    ?: sanitizedArgs["docName"] as? String ?: sanitizedArgs["source_name"] as? String
            }
            // This turns tool-specific arguments into plain label-to-text pairs for the
            // confirmation dialog. Tools not listed show no changes.
            val fieldMap: Map<String, String> = when (name) {
                "erpnext_create", "erpnext_update" -> {
                    // The as? check only tests that the value is a Map; its key and value types
                    // are not checked.
                    @Suppress("UNCHECKED_CAST")
                    val fields = sanitizedArgs["fields"] as? Map<String, Any?> ?: emptyMap()
                    // Null field values appear as "(null)". Nested maps and lists appear through
                    // their toString.
                    fields.mapValues { (_, v) -> v?.toString() ?: "(null)" }
                }
                "erpnext_submit" -> mapOf("action" to "Submit document")
                "erpnext_make" -> mapOf("method" to (sanitizedArgs["method"] as? String ?: "?"))
                "keyword_add" -> mapOf("realWord" to (sanitizedArgs["realWord"] as? String ?: "?"),
                    "codeword" to (sanitizedArgs["codeword"] as? String ?: "?"))
                "keyword_cleanup_occurrence" -> mapOf("fieldName" to (sanitizedArgs["fieldName"] as? String ?: "?"),
                    "newValue" to (sanitizedArgs["newValue"] as? String ?: "?"))
                "start_job" -> mapOf(
                    "job_card_name" to (sanitizedArgs["job_card_name"] as? String ?: "?"),
                    "action" to "Start job — sets status to Work In Progress"
                )
                "complete_job" -> mapOf(
                    "job_card_name" to (sanitizedArgs["job_card_name"] as? String ?: "?"),
                    "action" to "Complete job"
                )
                "progress_job" -> buildMap {
                    put("job_card_name", sanitizedArgs["job_card_name"] as? String ?: "?")
                    // Optional values are added only when present. A JSON 5 arrives as Double 5.0
                    // and is shown as "5.0".
                    sanitizedArgs["completed_qty"]?.let { put("completed_qty", it.toString()) }
                    sanitizedArgs["process_loss_qty"]?.let { put("process_loss_qty", it.toString()) }
                    sanitizedArgs["notes"]?.let { put("notes", it.toString()) }
                }
                "add_procedure_step" -> mapOf(
                    "after_step" to (sanitizedArgs["after_step"]?.toString() ?: "?"),
                    "instruction" to (sanitizedArgs["instruction"] as? String ?: "?")
                )
                "update_procedure_step" -> mapOf(
                    "step_number" to (sanitizedArgs["step_number"]?.toString() ?: "?"),
                    "patch" to (sanitizedArgs["patch"]?.toString() ?: "?")
                )
                "delete_procedure_step" -> mapOf(
                    "step_number" to (sanitizedArgs["step_number"]?.toString() ?: "?"),
                    "action" to "Delete step"
                )
                "log_procedure_completion" -> mapOf(
                    "procedure" to (sanitizedArgs["procedure_name"] as? String ?: "?"),
                    "duration_mins" to (sanitizedArgs["duration_mins"]?.toString() ?: "?"),
                    "action" to "Log procedure completion"
                )
                "attach_photo_to_doc" -> mapOf(
                    "photo_id" to (sanitizedArgs["photo_id"] as? String ?: "?"),
                    "action" to "Attach photo to document"
                )
                "set_reminder" -> mapOf(
                    "message" to (sanitizedArgs["message"] as? String ?: "?"),
                    "trigger" to (sanitizedArgs["trigger_time"] as? String
                        ?: sanitizedArgs["event_condition"] as? String ?: "?")
                )
                "cancel_reminder" -> mapOf(
                    "reminder_id" to (sanitizedArgs["reminder_id"] as? String ?: "?"),
                    "action" to "Cancel reminder"
                )
                else -> emptyMap()
            }

            // isSubmit is true only for erpnext_submit, which is the only case that passes the
            // fixed "Submit document" action.
            val request = ConfirmationRequest(
                toolName = name,
                docType = docType,
                docName = docName,
                changes = fieldMap,
                isSubmit = (name == "erpnext_submit")
            )

            confirmedRequest = request
            // This suspends until the user decides. Only CANCEL stops the call; any other decision
            // lets it go on.
            val decision = gate.submitWrite(request)
            if (decision == ConfirmDecision.CANCEL) return CancelledResult("user_declined_write")
        }

        // Execute the handler
        val result = try {
            // The handler gets the sanitized map, never the raw parsed arguments. Its
            // IllegalArgumentException messages are passed back to the caller unchanged.
            tool.executor(sanitizedArgs)
        } catch (e: IllegalArgumentException) {
            // Validation errors surface their message verbatim
            return ErrorResult(e.message ?: "Invalid arguments")
        } catch (e: IOException) {
            // Confirmed ops are queued for later when the network fails
            if (tool.requiresConfirmation) {
                // Only tools that needed confirmation are queued. A false return falls through to
                // the network error below.
                val queued = offlineQueueRepository.enqueue(name, sanitizedArgs)
                if (queued) return OfflineResult("offline")
            }
            return ErrorResult("Network error: ${e.message}")
        } catch (e: Exception) {
            // Coroutine cancellation is rethrown so the caller's cancellation spreads instead of
            // being reported as a tool failure.
            if (e is kotlinx.coroutines.CancellationException) throw e
            return ErrorResult("Tool execution failed: ${e.message}")
        }

        // Report success of a confirmed op to the gate
        if (tool.requiresConfirmation && result is SuccessResult) {
            // The banner names the document the confirmation showed.
            val docName = confirmedRequest?.docName
            // An empty docType is the fallback when no confirmation request was recorded.
            val docType = confirmedRequest?.docType ?: ""
            // The expiry uses wall-clock time: a current time of 1,000,000 ms gives an expiry of
            // 1,005,000 ms.
            gate.setUndoWindow(UndoWindow(toolName = name, docType = docType, expiresAtMs = System.currentTimeMillis() + 5_000, docName = docName))
        }

        // Failed results, and results from tools without confirmation, are returned without
        // touching the gate.
        return result
    }

    /** Recursively sanitizes String values, including those inside maps and lists. */
    private fun sanitize(value: Any?): Any? = when (value) {
        is String -> sanitizer.sanitize(value)
        is Map<*, *> -> value.mapValues { (_, v) -> sanitize(v) }
        is List<*> -> value.map { sanitize(it) }
        else -> value
    }
}
