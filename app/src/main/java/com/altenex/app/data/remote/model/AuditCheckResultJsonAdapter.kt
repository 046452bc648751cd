/*
 * Converts AuditCheckResult to and from a JSON object with Moshi. fromJson reads each key into a
 * local and builds the data class only after the closing brace, while toJson writes all six keys
 * in a fixed order. Both directions share the options table and the String adapters built in the
 * constructor.
 */
package com.altenex.app.data.remote.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class AuditCheckResultJsonAdapter(
    moshi: Moshi
) : JsonAdapter<AuditCheckResult>() {
    /**
     * selectName returns the index of a key in this list, so this order must match the branch
     * numbers in fromJson: check_name is 1 and severity is 5.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("tier", "check_name", "status", "description", "remediation", "severity")

    private val stringAdapter: JsonAdapter<String?> =
        moshi.adapter<String?>(String::class.java, emptySet(), "tier")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter<String?>(String::class.java, emptySet(), "remediation")

    override fun fromJson(reader: JsonReader): AuditCheckResult? {
        var tier: String? = null
        var checkName: String? = null
        var status: String? = null
        var description: String? = null
        var remediation: String? = null
        var severity: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // A key that appears twice overwrites the earlier value, and if reading a required key
            // yields null it throws at once, naming both the Kotlin property and the JSON key.
            when (reader.selectName(options)) {
                0 -> {
                    tier = stringAdapter.fromJson(reader)
                    if (tier == null) {
                        throw Util.unexpectedNull("tier", "tier", reader)
                    }
                }
                1 -> {
                    checkName = stringAdapter.fromJson(reader)
                    if (checkName == null) {
                        throw Util.unexpectedNull("checkName", "check_name", reader)
                    }
                }
                2 -> {
                    status = stringAdapter.fromJson(reader)
                    if (status == null) {
                        throw Util.unexpectedNull("status", "status", reader)
                    }
                }
                3 -> {
                    description = stringAdapter.fromJson(reader)
                    if (description == null) {
                        throw Util.unexpectedNull("description", "description", reader)
                    }
                }
                // remediation may be null or missing; in either case it stays null and no error is
                // raised.
                4 -> remediation = nullableStringAdapter.fromJson(reader)
                5 -> {
                    severity = stringAdapter.fromJson(reader)
                    if (severity == null) {
                        throw Util.unexpectedNull("severity", "severity", reader)
                    }
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // selectName does not consume an unmatched name, so skipName must run first;
                    // skipValue then drops the whole value, nested objects included.
                    reader.skipValue()
                }
            }
        }
        // Consuming the closing brace leaves the reader just after this object, which matters when
        // the object is one element of the results list.
        reader.endObject()
        // Any required key that was never seen is still null here and throws missingProperty; for
        // example, an object without severity fails only at this point.
        return AuditCheckResult(
            tier = tier ?: throw Util.missingProperty("tier", "tier", reader),
            checkName = checkName ?: throw Util.missingProperty("checkName", "check_name", reader),
            status = status ?: throw Util.missingProperty("status", "status", reader),
            description = description ?: throw Util.missingProperty("description", "description", reader),
            remediation = remediation,
            severity = severity ?: throw Util.missingProperty("severity", "severity", reader)
        )
    }

    /**
     * A null value throws instead of writing JSON null.
     */
    override fun toJson(writer: JsonWriter, value: AuditCheckResult?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("tier")
        stringAdapter.toJson(writer, value.tier)
        writer.name("check_name")
        stringAdapter.toJson(writer, value.checkName)
        writer.name("status")
        stringAdapter.toJson(writer, value.status)
        writer.name("description")
        stringAdapter.toJson(writer, value.description)
        writer.name("remediation")
        nullableStringAdapter.toJson(writer, value.remediation)
        writer.name("severity")
        stringAdapter.toJson(writer, value.severity)
        writer.endObject()
    }

    /**
     * 38 is the exact length of the appended text.
     */
    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(AuditCheckResult)")
    }
}
