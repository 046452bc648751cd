/*
 * Stand-in for the ERP (Frappe/ERPNext) that the backend proxies under `frappe/`: a small in-memory
 * document store that really lists (fields, Frappe's JSON filters, order_by, limit), gets, creates,
 * updates, submits and cancels (docstatus), answers frappe.client.get_list with `txt`,
 * altenex.api.config_audit (the configuration audit, [configAudit]), frappe.desk.query_report.run for the stock reports (computed from its own Bin and Purchase Order
 * documents), the make_* mapping methods and upload_file. Seeded with a few documents of the doctypes
 * the app's tools use. Not Frappe: no permissions beyond a deny list, no validation beyond docstatus.
 */
package backend

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FrappeStore {
    /** Documents by doctype, then by name, in insertion order. */
    val docs = linkedMapOf<String, LinkedHashMap<String, MutableMap<String, Any?>>>()

    /** Doctypes every request for answers 403 (the ERP user lacks the permission). */
    val forbidden = mutableSetOf<String>()

    /** Files uploaded through upload_file: (doctype, docname, file name, bytes). */
    val files = mutableListOf<UploadedFile>()

    data class UploadedFile(val docType: String, val docName: String, val fileName: String, val bytes: ByteArray)

    /** A response: the HTTP status and the JSON body. */
    data class Reply(val code: Int, val body: Any?)

    /** The configuration audit that `altenex.api.config_audit` answers: its checks and their results. */
    val configAudit = mutableListOf<Map<String, Any?>>(
        mapOf("tier" to "basic", "check_name" to "Default company", "status" to "pass", "severity" to "BLOCKER",
            "description" to "Global Defaults name a default company."),
        mapOf("tier" to "stock", "check_name" to "Negative stock allowed", "status" to "fail", "severity" to "WARNING",
            "description" to "Read Stock Settings and check that allow_negative_stock is 0.",
            "remediation" to "Turn off Allow Negative Stock in Stock Settings."),
    )

    private var counter = 0

    init {
        insert("Item", mapOf("name" to "ITEM-001", "item_name" to "Steel Bolt M8", "item_group" to "Hardware", "stock_uom" to "Nos"))
        insert("Item", mapOf("name" to "ITEM-002", "item_name" to "Aluminium Plate 2mm", "item_group" to "Raw Material", "stock_uom" to "Nos"))
        insert("Customer", mapOf("name" to "Acme Corp", "customer_name" to "Acme Corp", "customer_group" to "Commercial"))
        insert("Supplier", mapOf("name" to "Bolt Supplies Ltd", "supplier_name" to "Bolt Supplies Ltd"))
        insert("Bin", mapOf("name" to "BIN-001", "item_code" to "ITEM-001", "warehouse" to "Stores", "actual_qty" to 120.0, "projected_qty" to 100.0))
        insert("Bin", mapOf("name" to "BIN-002", "item_code" to "ITEM-002", "warehouse" to "Stores", "actual_qty" to -4.0, "projected_qty" to -4.0))
        insert("Work Order", mapOf("name" to "WO-0001", "production_item" to "ITEM-002", "qty" to 10.0, "produced_qty" to 4.0, "status" to "In Process", "docstatus" to 1))
        insert("Job Card", mapOf("name" to "JC-0001", "work_order" to "WO-0001", "operation" to "Cutting", "workstation" to "Saw 1", "status" to "Open", "for_quantity" to 10.0, "total_completed_qty" to 0.0))
        insert("Station Procedure", mapOf(
            "name" to "SP-CUTTING", "procedure_name" to "Cutting station", "station" to "Saw 1", "status" to "Active", "version" to 1,
            "estimated_duration_mins" to 15,
            "steps" to listOf(
                mapOf("step_number" to 1, "instruction" to "Inspect the saw blade for wear.", "safety_critical" to 1, "photo_required" to 0, "requires_confirmation" to 1),
                mapOf("step_number" to 2, "instruction" to "Clamp the plate flat on the bed.", "safety_critical" to 0, "photo_required" to 0, "requires_confirmation" to 0),
            ),
        ))
        insert("Sales Order", mapOf("name" to "SO-0001", "customer" to "Acme Corp", "docstatus" to 1, "transaction_date" to "2026-12-01",
            "items" to listOf(mapOf("item_code" to "ITEM-001", "qty" to 50.0, "rate" to 0.5))))
        insert("Purchase Order", mapOf("name" to "PO-0001", "supplier" to "Bolt Supplies Ltd", "docstatus" to 1, "transaction_date" to "2026-11-20",
            "items" to listOf(mapOf("item_code" to "ITEM-001", "qty" to 200.0, "rate" to 0.4))))
        insert("Purchase Invoice", mapOf("name" to "PINV-0001", "supplier" to "Bolt Supplies Ltd", "docstatus" to 0, "posting_date" to "2026-10-01", "grand_total" to 80.0,
            "creation" to "2026-10-01 09:00:00"))
        insert("Sales Invoice", mapOf("name" to "SINV-0001", "customer" to "Acme Corp", "docstatus" to 1, "posting_date" to "2026-12-02", "grand_total" to 25.0))
        insert("Payment Entry", mapOf("name" to "PE-0001", "party" to "Acme Corp", "docstatus" to 1, "unallocated_amount" to 25.0, "paid_amount" to 25.0))
        // DocType meta of the transaction doctypes: their required fields (fieldname, reqd, fieldtype).
        for ((docType, required) in mapOf(
            "Purchase Invoice" to listOf("supplier", "posting_date", "due_date"), "Sales Invoice" to listOf("customer", "posting_date", "due_date"),
            "Purchase Order" to listOf("supplier", "transaction_date", "schedule_date"), "Sales Order" to listOf("customer", "transaction_date", "delivery_date"),
            "Stock Entry" to listOf("stock_entry_type"), "Material Request" to listOf("material_request_type", "schedule_date"),
            "Purchase Receipt" to listOf("supplier", "posting_date"), "Delivery Note" to listOf("customer", "posting_date"),
        )) insert("DocType", mapOf("name" to docType, "fields" to required.map { mapOf("fieldname" to it, "reqd" to 1, "fieldtype" to if (it.endsWith("date")) "Date" else "Link") } +
            listOf(mapOf("fieldname" to "items", "reqd" to 1, "fieldtype" to "Table"), mapOf("fieldname" to "remarks", "reqd" to 0, "fieldtype" to "Small Text"))))
    }

    /** Stores [fields] as a new [docType] document (named if no name is given) and returns it. */
    fun insert(docType: String, fields: Map<String, Any?>): MutableMap<String, Any?> {
        val name = (fields["name"] as? String)?.takeIf { it.isNotBlank() }
            ?: (docType.split(' ').joinToString("") { it.take(1) }.uppercase() + "-" + "%04d".format(++counter + 1000))
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        val doc = linkedMapOf<String, Any?>("docstatus" to 0, "creation" to now)
        doc.putAll(fields)
        doc["name"] = name
        doc["doctype"] = docType
        doc["modified"] = now
        docs.getOrPut(docType) { linkedMapOf() }[name] = doc
        return doc
    }

    /** Answers one request under `frappe/`: [path] without that prefix, [query] decoded, [body] parsed JSON. */
    fun handle(method: String, path: String, query: Map<String, String>, body: Map<String, Any?>?, json: (String) -> Any?): Reply {
        val parts = path.removePrefix("api/").split('/')
        return when {
            parts[0] == "resource" && parts.size >= 2 -> resource(method, parts.drop(1), query, body.orEmpty(), json)
            parts[0] == "method" && parts.size == 2 -> method(parts[1], query, body.orEmpty(), json)
            else -> error(404, "No route $path")
        }
    }

    private fun resource(method: String, parts: List<String>, query: Map<String, String>, body: Map<String, Any?>, json: (String) -> Any?): Reply {
        val docType = parts[0]
        if (docType in forbidden) return error(403, "Not permitted: $docType")
        val name = parts.getOrNull(1)
        val action = parts.getOrNull(2)
        if (name == null) {
            return when (method) {
                "GET" -> Reply(200, mapOf("data" to list(docType, query["fields"]?.let(json), query["filters"]?.let(json),
                    query["order_by"], (query["limit"] ?: query["limit_page_length"])?.toIntOrNull() ?: 20)))
                "POST" -> Reply(200, mapOf("data" to insert(docType, body - "docstatus")))
                else -> error(405, "Method not allowed")
            }
        }
        val doc = docs[docType]?.get(name) ?: return error(404, "$docType $name not found", "DoesNotExistError")
        val status = (doc["docstatus"] as? Number)?.toInt() ?: 0
        return when {
            method == "GET" && action == null -> Reply(200, mapOf("data" to doc))
            method == "PUT" && action == null -> {
                // Frappe still lets fields marked Allow on Submit change on a submitted document.
                // This store refuses every edit once docstatus is not 0.
                if (status != 0) return error(417, "Cannot edit a submitted or cancelled $docType", "ValidationError")
                doc.putAll(body - "name" - "doctype" - "docstatus")
                Reply(200, mapOf("data" to doc))
            }
            method == "POST" && action == "submit" -> {
                if (status != 0) return error(417, "$docType $name is not a draft", "ValidationError")
                doc["docstatus"] = 1
                Reply(200, mapOf("data" to doc))
            }
            method == "POST" && action == "cancel" -> {
                // Frappe refuses to cancel a document that submitted documents still link to. Here
                // any submitted document can be cancelled.
                if (status != 1) return error(417, "$docType $name is not submitted", "ValidationError")
                doc["docstatus"] = 2
                Reply(200, mapOf("data" to doc))
            }
            else -> error(405, "Method not allowed")
        }
    }

    private fun method(name: String, query: Map<String, String>, body: Map<String, Any?>, json: (String) -> Any?): Reply = when {
        name == "frappe.client.get_list" -> {
            val docType = query["doctype"] ?: body["doctype"] as? String ?: ""
            if (docType in forbidden) error(403, "Not permitted: $docType")
            else {
                val txt = query["txt"]?.lowercase()
                val rows = list(docType, listOf("*"), query["filters"]?.let(json), null, Int.MAX_VALUE)
                    .filter { row -> txt == null || row.values.any { it is String && txt in it.lowercase() } }
                Reply(200, mapOf("message" to rows.take(query["limit"]?.toIntOrNull() ?: 20).map { mapOf("name" to it["name"]) }))
            }
        }
        name == "altenex.api.config_audit" -> Reply(200, mapOf("message" to mapOf("results" to configAudit)))
        name == "frappe.desk.query_report.run" -> report(body["report_name"] as? String, body["filters"] as? Map<*, *>)
        name.substringAfterLast('.').startsWith("make_") -> make(name, body["source_name"] as? String)
        else -> error(404, "No method $name")
    }

    /** The stock reports, computed from the Bin and Purchase Order documents. */
    private fun report(reportName: String?, filters: Map<*, *>?): Reply {
        val binFilters = filters?.filterKeys { it == "item_code" || it == "warehouse" }?.map { listOf(it.key, "=", it.value) }
        val bins = list("Bin", listOf("*"), binFilters, null, Int.MAX_VALUE)
        val rows: List<Map<String, Any?>> = when (reportName) {
            "Stock Balance", "Warehouse Wise Stock Balance", "Stock Projected Qty", "Stock Ageing" ->
                bins.map { mapOf("item_code" to it["item_code"], "warehouse" to it["warehouse"], "actual_qty" to it["actual_qty"], "projected_qty" to it["projected_qty"]) }
            "Item Shortage Summary" -> bins.filter { ((it["projected_qty"] as? Number)?.toDouble() ?: 0.0) < 0 }
                .map { mapOf("item_code" to it["item_code"], "warehouse" to it["warehouse"], "shortage_qty" to -(it["projected_qty"] as Number).toDouble()) }
            "Purchase Order Trends" -> list("Purchase Order", listOf("*"), null, null, Int.MAX_VALUE)
                .map { po -> mapOf("supplier" to po["supplier"], "qty" to (po["items"] as? List<*>).orEmpty().sumOf { ((it as Map<*, *>)["qty"] as Number).toDouble() }) }
            "Stock Ledger" -> list("Stock Ledger Entry", listOf("*"), null, null, Int.MAX_VALUE)
            else -> return error(404, "Report $reportName not found", "DoesNotExistError")
        }
        // Frappe's report run returns column descriptions with a fieldname, label and fieldtype.
        // Here the columns are only the key names of the first row, and they are empty when there
        // are no rows.
        return Reply(200, mapOf("message" to mapOf("columns" to rows.firstOrNull()?.keys.orEmpty().toList(), "result" to rows)))
    }

    /** A make_* mapping: `…doctype.<source>.<source>.make_<target>` pre-fills a <target> from the source document. */
    private fun make(method: String, sourceName: String?): Reply {
        val segments = method.split('.')
        val sourceType = segments.getOrNull(segments.size - 2)?.let(::title)
        val targetType = title(segments.last().removePrefix("make_"))
        val source = sourceType?.let { docs[it]?.get(sourceName) }
            ?: return error(404, "$sourceType $sourceName not found", "DoesNotExistError")
        val prefilled = linkedMapOf<String, Any?>("doctype" to targetType)
        // Frappe's make_* methods fill the target through their own field and child-table
        // mappings. Here only customer, supplier, company and items are copied as they are.
        for (key in listOf("customer", "supplier", "company", "items")) if (key in source) prefilled[key] = source[key]
        prefilled[sourceType.lowercase().replace(' ', '_')] = sourceName
        return Reply(200, mapOf("message" to prefilled))
    }

    /** Stores an uploaded file against its document and answers as upload_file does. */
    fun upload(docType: String, docName: String, fileName: String, bytes: ByteArray): Reply {
        if (docs[docType]?.get(docName) == null) return error(404, "$docType $docName not found", "DoesNotExistError")
        files += UploadedFile(docType, docName, fileName, bytes)
        val file = insert("File", mapOf("file_name" to fileName, "file_url" to "/private/files/$fileName",
            "attached_to_doctype" to docType, "attached_to_name" to docName, "is_private" to 1))
        return Reply(200, mapOf("message" to file))
    }

    /** Rows of [docType] matching [filters] (a list of [field, op, value] or a {field: value} map), sorted and cut. */
    fun list(docType: String, fields: Any?, filters: Any?, orderBy: String?, limit: Int): List<Map<String, Any?>> {
        val conditions: List<List<Any?>> = when (filters) {
            is Map<*, *> -> filters.map { listOf(it.key, "=", it.value) }
            is List<*> -> filters.map { f -> (f as List<*>).takeLast(3) }
            else -> emptyList()
        }
        var rows = docs[docType]?.values.orEmpty().filter { doc -> conditions.all { matches(doc, it) } }
        if (orderBy != null) {
            val (field, dir) = orderBy.trim().split(Regex("\\s+")).let { it[0].substringAfterLast('.').trim('`') to it.getOrElse(1) { "asc" } }
            val sorted = rows.sortedWith(compareBy { it[field] as? Comparable<Any> })
            rows = if (dir.equals("desc", true)) sorted.reversed() else sorted
        }
        val names = (fields as? List<*>)?.map { it.toString() }
        return rows.take(limit).map { doc ->
            when {
                names == null -> mapOf("name" to doc["name"])
                "*" in names -> doc
                else -> names.associateWith { doc[it] }
            }
        }
    }

    private fun matches(doc: Map<String, Any?>, condition: List<Any?>): Boolean {
        val field = condition[0].toString()
        val op = condition[1].toString().lowercase()
        val expected = condition[2]
        val actual = doc[field]
        fun num(v: Any?) = (v as? Number)?.toDouble() ?: v?.toString()?.toDoubleOrNull()
        fun cmp(): Int? {
            val a = num(actual); val e = num(expected)
            return if (a != null && e != null) a.compareTo(e) else actual?.toString()?.compareTo(expected.toString())
        }
        return when (op) {
            "=" -> actual == expected || (num(actual) != null && num(actual) == num(expected)) || actual?.toString() == expected?.toString()
            "!=" -> !(actual?.toString() == expected?.toString())
            "<" -> (cmp() ?: 0) < 0 && actual != null
            ">" -> (cmp() ?: 0) > 0 && actual != null
            "<=" -> actual != null && (cmp() ?: 1) <= 0
            ">=" -> actual != null && (cmp() ?: -1) >= 0
            "like" -> actual?.toString()?.let { Regex(likePattern(expected), RegexOption.IGNORE_CASE).matches(it) } == true
            "not like" -> actual?.toString()?.let { Regex(likePattern(expected), RegexOption.IGNORE_CASE).matches(it) } != true
            "in" -> (expected as? List<*>)?.any { it.toString() == actual?.toString() } == true
            "not in" -> (expected as? List<*>)?.none { it.toString() == actual?.toString() } != false
            "is" -> if (expected == "set") actual != null && actual != "" else actual == null || actual == ""
            else -> false
        }
    }

    private fun likePattern(expected: Any?) =
        expected.toString().split('%').joinToString(".*") { Regex.escape(it) }

    private fun title(snake: String) = snake.split('_').joinToString(" ") { it.replaceFirstChar(Char::uppercase) }

    private fun error(code: Int, message: String, type: String = "PermissionError") =
        Reply(code, mapOf("error" to message, "exc_type" to type))
}
