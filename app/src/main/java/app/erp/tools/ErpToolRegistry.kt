/*
 * Builds the fixed set of tools the model may call, where each tool pairs a name, a description, a
 * parameter schema from schema and describedAs, a confirmation flag and an executor. A separate
 * map files each of the 28 tool names under a ToolCategory. Callers look a tool up by name with
 * find and then run its executor. Every executor is built with this registry while the registry is
 * still being constructed. Kotlin initializes properties in declaration order, so an executor's
 * constructor sees the constructor parameters, mapAdapter and listAdapter already set, but
 * categoryByToolName not yet set. The frappeApi getter calls frappeApiLazy.get() on each access.
 */
package app.erp.tools

import app.capture.PhotoStore
import app.erp.tools.ToolCategory.CORE
import app.erp.tools.ToolCategory.GUIDED_MODE
import app.erp.tools.ToolCategory.KEYWORD
import app.erp.tools.ToolCategory.PHOTO
import app.erp.tools.ToolCategory.REMINDER
import app.guided.GuidedModeManager
import app.erp.tools.ToolUtils.describedAs
import app.erp.tools.ToolUtils.schema
import app.local.reminder.ReminderManager
import app.remote.erp.FrappeApi
import com.altenex.app.data.local.dao.KeywordEntryDao
import com.altenex.app.data.local.dao.ReminderDao
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import dagger.Lazy

/**
 * Registry of the tool definitions offered to the model, together with the
 * category each tool belongs to.
 */
class ErpToolRegistry(
    internal val frappeApiLazy: Lazy<FrappeApi>,
    moshi: Moshi,
    internal val keywordEntryDao: KeywordEntryDao,
    internal val photoRepository: PhotoStore,
    internal val guidedModeManager: GuidedModeManager,
    internal val reminderManager: ReminderManager,
    internal val reminderDao: ReminderDao
) {
    /**
     * Internal so that the executors, which receive this registry, can reach it. Moshi's built-in
     * handling of values typed as Any decodes every JSON number to Double, every nested object to
     * a Map, and every array to a List, and it keeps JSON null as a null value. So the arguments
     * {"doctype":"Item","limit":10} come back with limit as 10.0. Integer parameters such as
     * limit, step_number or after_step therefore need converting before use, because a direct cast
     * to Int fails on a Double. The type is built with Types.newParameterizedType because the
     * Kotlin generic type is erased at runtime. Any::class.java also covers the nullable Any?
     * value type, since both map to Object. This property is declared before tools so it is
     * already set when the executors are built.
     */
    internal val mapAdapter: JsonAdapter<Map<String, Any?>> =
        moshi.adapter<Map<String, Any?>>(
            Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
        )

    /**
     * Adapter for a top-level JSON array, such as the Frappe filter array described for
     * erpnext_list. Elements decode the same way as in mapAdapter. For example, the filter
     * [['item_group','=','Widgets'],['disabled','=',0]] comes back as a List holding two Lists,
     * and the 0 in the second becomes 0.0. Any comparison or conversion on those elements has to
     * expect Double rather than Int. Like mapAdapter, this property must stay declared above tools
     * so it holds a value while the executors are constructed.
     */
    internal val listAdapter: JsonAdapter<List<Any?>> =
        moshi.adapter<List<Any?>>(
            Types.newParameterizedType(List::class.java, Any::class.java)
        )

    /**
     * The order of this list decides lookup. find returns the first entry whose name matches, so a
     * duplicate name further down could never be reached. For example, find("erpnext_get") stops
     * at the second entry. Each name here must also appear in categoryByToolName, which is keyed
     * by hand, or a map lookup for that tool returns null. Keys listed in required must be present
     * in the arguments. Optional keys such as limit may be left out, so executors must handle them
     * being absent. Integer values arrive as Double through mapAdapter.
     */
    val tools: List<ToolDefinition> = listOf(
        // ── Core ERPNext tools ─────────────────────────────────────────
        ToolDefinition(
            name = "erpnext_search",
            description = "Free-text search across an ERPNext DocType. Returns up to `limit` matching documents (name + key fields).",
            parameters = schema(
                "doctype" to "string" describedAs "ERPNext DocType to search, e.g. 'Item', 'Customer', 'Purchase Invoice'.",
                "query" to "string" describedAs "Search text. Substring match across name and standard fields.",
                "limit" to "integer" describedAs "Max results (default 10, max 50).",
                required = listOf("doctype", "query")
            ),
            requiresConfirmation = false,
            executor = SearchDocumentsTool(this)
        ),
        ToolDefinition(
            name = "erpnext_get",
            description = "Fetch a single ERPNext document by name. Returns the full document including child tables.",
            parameters = schema(
                "doctype" to "string" describedAs "ERPNext DocType, e.g. 'Item'.",
                "name" to "string" describedAs "Document name (primary key), e.g. 'ITEM-0001'.",
                required = listOf("doctype", "name")
            ),
            requiresConfirmation = false,
            executor = DocFetcher(this)
        ),
        ToolDefinition(
            name = "erpnext_list",
            description = "List documents from an ERPNext DocType with optional filters. Use for stock-level queries, recent invoices, etc.",
            parameters = schema(
                "doctype" to "string" describedAs "ERPNext DocType.",
                "fields" to "array" describedAs "Field names to return, e.g. ['name','item_name','stock_uom'].",
                "filters" to "array" describedAs "Frappe filter array, e.g. [['item_group','=','Widgets'],['disabled','=',0]].",
                "limit" to "integer" describedAs "Max results (default 20, max 100).",
                "order_by" to "string" describedAs "Sort spec, e.g. 'creation desc'.",
                required = listOf("doctype")
            ),
            requiresConfirmation = false,
            executor = DocListFetcher(this)
        ),
        ToolDefinition(
            name = "erpnext_create",
            description = "Create a new ERPNext document. WRITE — requires user confirmation. Use only after gathering all required fields from the user.",
            parameters = schema(
                "doctype" to "string" describedAs "ERPNext DocType to create.",
                "fields" to "object" describedAs "Map of fieldname → value for the new document.",
                required = listOf("doctype", "fields")
            ),
            requiresConfirmation = true,
            executor = DocCreator(this)
        ),
        ToolDefinition(
            name = "erpnext_update",
            description = "Update fields on an existing ERPNext document. WRITE — requires user confirmation.",
            parameters = schema(
                "doctype" to "string" describedAs "ERPNext DocType.",
                "name" to "string" describedAs "Document name.",
                "fields" to "object" describedAs "Map of fieldname → new value. Only changed fields needed.",
                required = listOf("doctype", "name", "fields")
            ),
            requiresConfirmation = true,
            executor = UpdateDocAction(this)
        ),
        ToolDefinition(
            name = "erpnext_submit",
            description = "Submit a draft ERPNext document (e.g. Purchase Invoice, Stock Entry). WRITE — requires user confirmation. Cannot be undone via the app once submitted.",
            parameters = schema(
                "doctype" to "string" describedAs "ERPNext DocType.",
                "name" to "string" describedAs "Document name.",
                required = listOf("doctype", "name")
            ),
            requiresConfirmation = true,
            executor = SubmitDocAction(this)
        ),
        ToolDefinition(
            name = "erpnext_make",
            description = "Create a linked ERPNext document from an existing source document using the correct " +
                    "make_* method. WRITE — requires user confirmation. Use this instead of erpnext_create when the " +
                    "new document must link to a source (Purchase Receipt from PO, Delivery Note from SO, Stock Entry " +
                    "from Work Order, etc.). The make_* method pre-fills all linkage fields that erpnext_create would miss.",
            parameters = schema(
                "method" to "string" describedAs "Full dotted method path, e.g. " +
                        "'erpnext.buying.doctype.purchase_order.purchase_order.make_purchase_receipt'.",
                "source_name" to "string" describedAs "Source document name, e.g. 'PO-2026-00042'.",
                "modifications" to "object" describedAs "Optional field overrides merged into the created document " +
                        "skeleton (e.g. adjusted quantities for partial receipt).",
                "submit" to "boolean" describedAs "If true, submit the document after saving (default false).",
                required = listOf("method", "source_name")
            ),
            requiresConfirmation = true,
            executor = MakeDocAction(this)
        ),

        // ── Keyword personalization tools ──────────────────────────────
        ToolDefinition(
            name = "keyword_add",
            description = "Add a new secret keyword and its codeword to the on-device privacy filter. " +
                "Use when the user wants to protect a new confidential term. " +
                "Suggest a codeword from the appropriate category: suppliers→food items (apple, banana, carrot…), " +
                "products→colors (crimson, azure, jade…), locations→weather (drizzle, tempest, monsoon…), " +
                "people→trees (oak, cedar, birch…), custom→vehicles (tesla, vespa, sidecar…). " +
                "Always confirm the real word and chosen codeword with the user before calling this tool.",
            parameters = schema(
                "realWord" to "string" describedAs "The confidential real word to protect (e.g. 'Acme Widgets').",
                "codeword" to "string" describedAs "The on-device codeword that replaces realWord before it reaches the LLM.",
                "category" to "string" describedAs "One of: supplier, product, location, person, custom.",
                required = listOf("realWord", "codeword", "category")
            ),
            requiresConfirmation = true,
            executor = AddKeywordAction(this)
        ),
        ToolDefinition(
            name = "keyword_search_occurrences",
            description = "Search ERPNext for documents that contain a specific secret word. " +
                "Use this to audit whether any real secret terms have leaked into ERPNext data. " +
                "Searches across common DocTypes. Returns a list of documents where the term appears.",
            parameters = schema(
                "realWord" to "string" describedAs "The real (secret) word to search for across ERPNext DocTypes.",
                "doctypes" to "array" describedAs "Optional list of DocTypes to search. Defaults to a standard set of common DocTypes.",
                required = listOf("realWord")
            ),
            requiresConfirmation = false,
            executor = SearchOccurrencesAction(this)
        ),
        ToolDefinition(
            name = "keyword_cleanup_occurrence",
            description = "Update a specific ERPNext document to replace a secret real word with its codeword. " +
                "WRITE — requires user confirmation. Use after keyword_search_occurrences identifies a leak. " +
                "Only updates the specified field.",
            parameters = schema(
                "doctype" to "string" describedAs "ERPNext DocType of the document to clean.",
                "docName" to "string" describedAs "Document name (primary key) containing the leaked real word.",
                "fieldName" to "string" describedAs "The field on the document that contains the real word.",
                "oldValue" to "string" describedAs "The current (leaked) value — included for auditability.",
                "newValue" to "string" describedAs "The codeword (or sanitized value) to write in place of oldValue.",
                required = listOf("doctype", "docName", "fieldName", "oldValue", "newValue")
            ),
            requiresConfirmation = true,
            executor = UpdateDocField(this)
        ),

        // ── Photo attachment tool ──────────────────────────────────────
        ToolDefinition(
            name = "attach_photo_to_doc",
            description = "Attach a captured photo to an ERPNext document as a private file. " +
                "WRITE — requires user confirmation. The ERPNext document must already exist. " +
                "Pass the Photo ID from the [Photo ID: uuid] marker in the user message.",
            parameters = schema(
                "photo_id" to "string" describedAs "UUID from the [Photo ID: uuid] marker in the conversation.",
                "doctype" to "string" describedAs "ERPNext DocType of the target document.",
                "docname" to "string" describedAs "Document name (primary key) to attach the photo to.",
                required = listOf("photo_id", "doctype", "docname")
            ),
            requiresConfirmation = true,
            executor = AttachPhoto(this)
        ),

        // ── Workstation/Job Card tools ─────────────────────────────────
        ToolDefinition(
            name = "get_next_job",
            description = "Fetch the next open or in-progress Job Card for a workstation. " +
                "Returns up to 5 results ordered by expected start date.",
            parameters = schema(
                "workstation" to "string" describedAs "Optional workstation name to filter by."
            ),
            requiresConfirmation = false,
            executor = ListJobCards(this)
        ),
        ToolDefinition(
            name = "start_job",
            description = "Start a Job Card: sets status to Work In Progress and logs the start time. " +
                "WRITE — requires user confirmation.",
            parameters = schema(
                "job_card_name" to "string" describedAs "Job Card name, e.g. 'JC-00042'.",
                required = listOf("job_card_name")
            ),
            requiresConfirmation = true,
            executor = StartJobCard(this)
        ),
        ToolDefinition(
            name = "progress_job",
            description = "Log progress on a Job Card: update completed quantity, reject quantity, or add notes. " +
                "WRITE — requires user confirmation.",
            parameters = schema(
                "job_card_name" to "string" describedAs "Job Card name.",
                "completed_qty" to "number" describedAs "Updated completed quantity.",
                "process_loss_qty" to "number" describedAs "Number of rejected/scrapped items.",
                "notes" to "string" describedAs "Progress notes.",
                required = listOf("job_card_name")
            ),
            requiresConfirmation = true,
            executor = UpdateJobCard(this)
        ),
        ToolDefinition(
            name = "complete_job",
            description = "Complete a Job Card: sets status to Completed and logs the end time. " +
                "WRITE — requires user confirmation.",
            parameters = schema(
                "job_card_name" to "string" describedAs "Job Card name.",
                required = listOf("job_card_name")
            ),
            requiresConfirmation = true,
            executor = CompleteJobCard(this)
        ),
        ToolDefinition(
            name = "get_work_order_status",
            description = "Get a Work Order with a summary of all its linked Job Cards and their progress.",
            parameters = schema(
                "work_order_name" to "string" describedAs "Work Order name, e.g. 'MFG-WO-2026-00042'.",
                required = listOf("work_order_name")
            ),
            requiresConfirmation = false,
            executor = GetWorkOrderTool(this)
        ),

        // ── Station Procedure tools ────────────────────────────────────
        ToolDefinition(
            name = "get_procedure",
            description = "List active Station Procedures, optionally filtered by station or job type.",
            parameters = schema(
                "station" to "string" describedAs "Workstation name to filter by.",
                "procedure_name" to "string" describedAs "Exact procedure name to look up."
            ),
            requiresConfirmation = false,
            executor = ListStationProceduresTool(this)
        ),
        ToolDefinition(
            name = "get_procedure_step",
            description = "Fetch a specific step of a Station Procedure by step number.",
            parameters = schema(
                "procedure_name" to "string" describedAs "Station Procedure document name.",
                "step_number" to "integer" describedAs "Step number to fetch (1-based).",
                required = listOf("procedure_name", "step_number")
            ),
            requiresConfirmation = false,
            executor = GetProcedureStepTool(this)
        ),
        ToolDefinition(
            name = "update_procedure_step",
            description = "Update fields on a specific step of a Station Procedure. " +
                "WRITE — requires user confirmation. Senior Operator role required.",
            parameters = schema(
                "procedure_name" to "string" describedAs "Station Procedure document name.",
                "step_number" to "integer" describedAs "Step number to update (1-based).",
                "patch" to "object" describedAs "Fields to update on the step, e.g. {instruction: '...', safety_critical: true}.",
                required = listOf("procedure_name", "step_number", "patch")
            ),
            requiresConfirmation = true,
            executor = PatchProcedureStepTool(this)
        ),
        ToolDefinition(
            name = "add_procedure_step",
            description = "Add a new step to a Station Procedure after a given position. " +
                "WRITE — requires user confirmation. Senior Operator role required.",
            parameters = schema(
                "procedure_name" to "string" describedAs "Station Procedure document name.",
                "after_step" to "integer" describedAs "Insert the new step after this step number. Use 0 to insert at the start.",
                "instruction" to "string" describedAs "Step instruction text.",
                "safety_critical" to "boolean" describedAs "True if this step is safety-critical.",
                "photo_required" to "boolean" describedAs "True if a photo must be taken for this step.",
                "warning_text" to "string" describedAs "Optional safety warning shown before the step.",
                "requires_confirmation" to "boolean" describedAs "True if the worker must confirm before advancing.",
                "expected_duration_mins" to "integer" describedAs "Expected duration in minutes.",
                "notes" to "string" describedAs "Optional notes for the step.",
                required = listOf("procedure_name", "after_step", "instruction")
            ),
            requiresConfirmation = true,
            executor = AddProcedureStepTool(this)
        ),
        ToolDefinition(
            name = "delete_procedure_step",
            description = "Delete a step from a Station Procedure and renumber subsequent steps. " +
                "WRITE — requires user confirmation. Senior Operator role required.",
            parameters = schema(
                "procedure_name" to "string" describedAs "Station Procedure document name.",
                "step_number" to "integer" describedAs "Step number to delete (1-based).",
                required = listOf("procedure_name", "step_number")
            ),
            requiresConfirmation = true,
            executor = DeleteProcedureStep(this)
        ),
        ToolDefinition(
            name = "log_procedure_completion",
            description = "Log a completed Station Procedure run to Station Procedure Log. " +
                "WRITE — requires user confirmation.",
            parameters = schema(
                "procedure_name" to "string" describedAs "Station Procedure document name.",
                "duration_mins" to "integer" describedAs "Actual duration in minutes.",
                "steps_completed" to "integer" describedAs "Number of steps completed.",
                "steps_skipped" to "integer" describedAs "Number of steps skipped.",
                "photos_taken" to "integer" describedAs "Number of photos taken during the procedure.",
                "notes" to "string" describedAs "Optional completion notes.",
                required = listOf("procedure_name", "duration_mins", "steps_completed")
            ),
            requiresConfirmation = true,
            executor = LogProcedureCompletion(this)
        ),

        // ── Guided Mode tools ──────────────────────────────────────────
        ToolDefinition(
            name = "enter_guided_mode",
            description = "Enter guided mode for a Station Procedure. Fetches steps from ERPNext and " +
                "activates the on-device step-by-step guide. Returns step 1 details.",
            parameters = schema(
                "procedure_name" to "string" describedAs "Station Procedure document name (primary key).",
                required = listOf("procedure_name")
            ),
            requiresConfirmation = false,
            executor = EnterGuidedMode(this)
        ),
        ToolDefinition(
            name = "exit_guided_mode",
            description = "Exit guided mode and return to normal conversation.",
            parameters = schema(),
            requiresConfirmation = false,
            executor = ExitGuidedMode(this)
        ),

        // ── Report tool ────────────────────────────────────────────────
        ToolDefinition(
            name = "erpnext_report",
            description = "Run a built-in ERPNext report. Returns tabular data with columns and rows. " +
                "Use for stock levels, movement history, shortage analysis, and purchase trends. " +
                "Results may be truncated — check _meta.truncated and tell the user the total count.",
            parameters = schema(
                "report_name" to "string" describedAs (
                    "Report name. One of: Stock Balance, Stock Ledger, Stock Projected Qty, " +
                    "Stock Ageing, Item Shortage Summary, Purchase Order Trends, Warehouse Wise Stock Balance."
                ),
                "filters" to "object" describedAs (
                    "Filters object for the report. Required keys vary by report:\n" +
                    "- \"Stock Ledger\": from_date (YYYY-MM-DD), to_date (YYYY-MM-DD). Optional: item_code, warehouse.\n" +
                    "- \"Stock Balance\": date (YYYY-MM-DD). Optional: item_code, warehouse.\n" +
                    "- \"Stock Projected Qty\": from_date (YYYY-MM-DD), to_date (YYYY-MM-DD). Optional: item_code, warehouse.\n" +
                    "- \"Stock Ageing\": from_date (YYYY-MM-DD), to_date (YYYY-MM-DD). Optional: item_code, warehouse.\n" +
                    "- \"Item Shortage Summary\": no required filters. Optional: item_code, warehouse.\n" +
                    "- \"Purchase Order Trends\": from_date (YYYY-MM-DD), to_date (YYYY-MM-DD), period (Monthly/Quarterly/Yearly).\n" +
                    "- \"Warehouse Wise Stock Balance\": date (YYYY-MM-DD). Optional: warehouse."
                ),
                required = listOf("report_name")
            ),
            requiresConfirmation = false,
            executor = ReportRunner(this)
        ),

        // ── Reminder tools ─────────────────────────────────────────────
        ToolDefinition(
            name = "set_reminder",
            description = "Set a reminder that fires at a specific time or when an ERP event occurs. "
                + "WRITE — requires user confirmation. "
                + "For time-based: pass trigger_time as 'YYYY-MM-DD HH:MM:SS'. "
                + "For event-based: pass event_condition as 'DocType:event' (e.g. 'Purchase Order:on_submit').",
            parameters = schema(
                "message" to "string" describedAs "Reminder message to announce when triggered.",
                "trigger_time" to "string" describedAs "When to fire: ISO datetime string 'YYYY-MM-DD HH:MM:SS'. Omit for event-based reminders.",
                "event_condition" to "string" describedAs "ERP event to watch: 'DocType:event_name' e.g. 'Purchase Order:on_submit'. Omit for time-based reminders.",
                "doc_name" to "string" describedAs "Specific document name to watch (for event-based). Null watches any doc of that type.",
                required = listOf("message")
            ),
            requiresConfirmation = true,
            executor = ReminderScheduler(this)
        ),
        ToolDefinition(
            name = "list_reminders",
            description = "List all pending (unacknowledged) reminders.",
            parameters = schema(),
            requiresConfirmation = false,
            executor = ReminderLister(this)
        ),
        ToolDefinition(
            name = "cancel_reminder",
            description = "Cancel a pending reminder by ID. WRITE — requires user confirmation.",
            parameters = schema(
                "reminder_id" to "string" describedAs "Reminder ID returned by set_reminder or list_reminders.",
                required = listOf("reminder_id")
            ),
            requiresConfirmation = true,
            executor = ReminderCanceller(this)
        )
    )

    // ── Category of each tool, by tool name ────────────────────────────
    val categoryByToolName: Map<String, ToolCategory> = mapOf(
        // Core
        "erpnext_search" to CORE,
        "erpnext_get" to CORE,
        "erpnext_list" to CORE,
        "erpnext_create" to CORE,
        "erpnext_update" to CORE,
        "erpnext_submit" to CORE,
        "erpnext_make" to CORE,
        "erpnext_report" to CORE,
        // Floor ops
        "get_next_job" to CORE,
        "start_job" to CORE,
        "progress_job" to CORE,
        "complete_job" to CORE,
        "get_work_order_status" to CORE,
        "log_procedure_completion" to CORE,
        // Guided mode and procedure editing
        "enter_guided_mode" to GUIDED_MODE,
        "exit_guided_mode" to GUIDED_MODE,
        "get_procedure" to GUIDED_MODE,
        "get_procedure_step" to GUIDED_MODE,
        "update_procedure_step" to GUIDED_MODE,
        "add_procedure_step" to GUIDED_MODE,
        "delete_procedure_step" to GUIDED_MODE,
        // Photo
        "attach_photo_to_doc" to PHOTO,
        // Reminders
        "set_reminder" to REMINDER,
        "list_reminders" to REMINDER,
        "cancel_reminder" to REMINDER,
        // Keyword personalization
        "keyword_add" to KEYWORD,
        "keyword_search_occurrences" to KEYWORD,
        "keyword_cleanup_occurrence" to KEYWORD
    )

    /** The tool the model called by [name], or null for an unknown name. */
    fun find(name: String): ToolDefinition? = tools.firstOrNull { it.name == name }

    /** Resolves the FrappeApi from the lazy provider on each access. */
    internal val frappeApi: FrappeApi
        get() = frappeApiLazy.get()
}
