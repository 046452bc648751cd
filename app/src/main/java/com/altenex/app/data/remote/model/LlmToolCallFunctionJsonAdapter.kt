/*
 * Converts LlmToolCallFunction to and from JSON with Moshi. Both name and arguments are required
 * and have no defaults. For that reason fromJson just collects them, skipping unknown keys, and
 * calls the constructor directly, with no mask or reflection.
 */
package com.altenex.app.data.remote.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.internal.Util

/**
 * [JsonAdapter] for [LlmToolCallFunction].
 *
 * Both properties are strings, so one adapter serves "name" and "arguments".
 */
class LlmToolCallFunctionJsonAdapter(moshi: Moshi) : JsonAdapter<LlmToolCallFunction>() {

    /**
     * Indices 0 and 1 line up with the when branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("name", "arguments")

    private val nameAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "name")

    override fun fromJson(reader: JsonReader): LlmToolCallFunction {
        var name: String? = null
        var arguments: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for either key throws unexpectedNull at once; a key that never
                // appears throws missingProperty only when the object is built.
                0 -> name = nameAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("name", "name", reader)
                1 -> arguments = nameAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("arguments", "arguments", reader)
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()

        return LlmToolCallFunction(
            name      = name      ?: throw Util.missingProperty("name", "name", reader),
            arguments = arguments ?: throw Util.missingProperty("arguments", "arguments", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value: LlmToolCallFunction?) {
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        // Always writes name before arguments; reading does not depend on this order, since
        // fromJson accepts either.
        writer.beginObject()
        writer.name("name")
        nameAdapter.toJson(writer, value.name)
        writer.name("arguments")
        nameAdapter.toJson(writer, value.arguments)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(LlmToolCallFunction)"
}
