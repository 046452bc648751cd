/*
 * Shared helpers for tool code: argument checks, an error-string extractor, a timestamp, fixed
 * name sets and a schema builder. The describedAs infix makes the triples schema consumes, so a
 * property reads as (name to type) describedAs text.
 */
package app.erp.tools

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object ToolUtils {

    /**
     * Matches an 8-4-4-4-12 hex UUID anywhere in a string; use matches() to require the whole
     * string.
     */
    val UUID_REGEX = Regex(
        "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}",
    )

    /**
     * With no needles this returns false.
     */
    fun String.containsAny(vararg needles: String): Boolean = needles.any { contains(it) }

    /** Current local time as "yyyy-MM-dd HH:mm:ss". */
    fun nowTimestamp(): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())

    infix fun Pair<String, String>.describedAs(
        description: String,
    ): Triple<String, String, String> = Triple(first, second, description)

    /**
     * Absent, non-String and blank values all throw the same exception; surrounding whitespace is
     * kept in the result.
     */
    fun stringArg(key: String, args: Map<String, Any?>): String =
        (args[key] as? String)
            ?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("Missing required string argument: $key")

    /** Pulls a non-blank `"error"` string out of a JSON error body, or null. */
    fun parseDenial(body: String): String? {
        // Captures the first "error" value up to its closing quote, e.g. {"error" : "Not
        // permitted"} yields Not permitted.
        val errorPattern = Regex("\"error\"\\s*:\\s*\"([^\"]+)\"")
        val errorValue = errorPattern.find(body)?.groupValues?.getOrNull(1)
        return errorValue?.takeIf { it.isNotBlank() }
    }

    /**
     * Each property gets only type and description keys; required is passed through without
     * checking it against the property names.
     */
    fun schema(
        vararg properties: Triple<String, String, String>,
        required: List<String> = emptyList(),
    ): Map<String, Any> = mapOf(
        "type" to "object",
        "properties" to properties.associate { (name, type, description) ->
            name to mapOf(
                "type" to type,
                "description" to description,
            )
        },
        "required" to required,
    )

    val ALLOWED_REPORTS = setOf(
        "Stock Balance",
        "Stock Ledger",
        "Stock Projected Qty",
        "Stock Ageing",
        "Item Shortage Summary",
        "Purchase Order Trends",
        "Warehouse Wise Stock Balance",
    )

    /** Frappe meta fields. */
    val ignoredFields = setOf(
        "name", "__islocal", "__unsaved", "__run_link_triggers",
        "__last_sync_on", "creation", "modified", "modified_by", "owner",
        "_user_tags", "_comments", "_assign", "_liked_by",
    )

    /** Common ERPNext DocTypes. */
    val defaultDoctypes = listOf(
        "Item", "Customer", "Supplier",
        "Purchase Invoice", "Sales Invoice",
        "Stock Entry", "Contact", "Address",
    )
}
