/*
 * Reads and writes ConfigAuditResponse, whose single required key results holds a list; the list
 * itself is handed to an adapter Moshi builds for List<AuditCheckResult>, which decodes each
 * element with the AuditCheckResult adapter.
 */
package com.altenex.app.data.remote.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class ConfigAuditResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ConfigAuditResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("results")

    private val resultsAdapter: JsonAdapter<List<AuditCheckResult>> =
        moshi.adapter<List<AuditCheckResult>>(
            Types.newParameterizedType(List::class.java, AuditCheckResult::class.java),
            emptySet(), "results"
        )

    override fun fromJson(reader: JsonReader): ConfigAuditResponse? {
        var results: List<AuditCheckResult>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    results = resultsAdapter.fromJson(reader)
                    // An empty array yields an empty list and passes; only a null result is
                    // rejected here.
                    if (results == null) {
                        throw Util.unexpectedNull("results", "results", reader)
                    }
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A body without results throws missingProperty rather than producing an empty response.
        return ConfigAuditResponse(
            results = results ?: throw Util.missingProperty("results", "results", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: ConfigAuditResponse?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("results")
        resultsAdapter.toJson(writer, value.results)
        writer.endObject()
    }

    /**
     * 41 matches the length of the appended text.
     */
    override fun toString(): String = buildString(41) {
        append("GeneratedJsonAdapter(ConfigAuditResponse)")
    }
}
