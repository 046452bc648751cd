/*
 * Converts KeywordListResponse to and from a JSON object with the keys version and entries.
 * fromJson walks the object once, matches each key to an index through options, and hands the
 * value to a per-field adapter that the Moshi instance supplies at construction. Unknown keys are
 * skipped. Both fields are required, so a JSON null or an absent key throws. toJson writes both
 * keys in a fixed order.
 */
package com.altenex.app.data.remote.model

import com.squareup.moshi.JsonReader.Options
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull

public class KeywordListResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<KeywordListResponse>() {
    /**
     * selectName returns 0 for version and 1 for entries, so reordering these strings changes
     * which branch in fromJson handles each key.
     */
    private val options: Options = Options.of("version", "entries")

    private val versionAdapter: JsonAdapter<Long> = moshi.adapter<Long>(Long::class.java, emptySet(),
        "version")

    private val entriesAdapter: JsonAdapter<List<KeywordEntry>> =
        moshi.adapter<List<KeywordEntry>>(Types.newParameterizedType(List::class.java,
        KeywordEntry::class.java), emptySet(), "entries")

    public override fun fromJson(reader: JsonReader): KeywordListResponse {
        var version: Long? = null
        var entries: List<KeywordEntry>? = null
        reader.beginObject()
        // If a key appears twice, the later value overwrites the earlier one, because each branch
        // simply reassigns its local.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null fails at once, naming the field and the reader's path,
                // instead of waiting for the missing-property check.
                0 -> version = versionAdapter.fromJson(reader) ?: throw unexpectedNull("version",
                    "version", reader)
                1 -> entries = entriesAdapter.fromJson(reader) ?: throw unexpectedNull("entries",
                    "entries", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Keys that never appeared leave their locals null; these checks turn that into a
        // missingProperty error after the whole object has been consumed.
        return KeywordListResponse(
            version = version ?: throw missingProperty("version", "version", reader),
            entries = entries ?: throw missingProperty("entries", "entries", reader),
        )
    }

    public override fun toJson(writer: JsonWriter, value_: KeywordListResponse?) {
        if (value_ == null) {
            // The adapter cannot write null itself; callers must use nullSafe() to get that
            // behaviour.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("version")
        versionAdapter.toJson(writer, value_.version)
        writer.name("entries")
        entriesAdapter.toJson(writer, value_.entries)
        writer.endObject()
    }

    public override fun toString(): String = buildString(41) {
            append("GeneratedJsonAdapter(").append("KeywordListResponse").append(')') }
}
