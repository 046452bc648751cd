/*
 * Converts LlmResponseMessage to and from a JSON object through Moshi. fromJson reads keys in any
 * order, matches each against options and hands the value to that property's adapter, then builds
 * the message after the object closes. toJson writes role, content and tool_calls in that fixed
 * order through the same adapters.
 */
package com.altenex.app.data.remote.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * [JsonAdapter] for [LlmResponseMessage].
 *
 * Option order: "role"(0), "content"(1), "tool_calls"(2)
 */
class LlmResponseMessageJsonAdapter(moshi: Moshi) : JsonAdapter<LlmResponseMessage>() {

    private val options: JsonReader.Options = JsonReader.Options.of("role", "content", "tool_calls")

    private val roleAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "role")

    private val contentAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "content")

    private val toolCallsAdapter: JsonAdapter<List<LlmToolCall>?> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, LlmToolCall::class.java),
            emptySet(),
            "toolCalls",
        )

    /**
     * No parameter has a default, so there is no mask. Missing content or tool_calls become null,
     * and only role is enforced.
     */
    override fun fromJson(reader: JsonReader): LlmResponseMessage {
        var role: String? = null
        // Content and toolCalls stay null whether their key is absent or explicitly null, so the
        // two cases look the same after parsing.
        var content: String? = null
        var toolCalls: List<LlmToolCall>? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns -1 for any name outside options; that name and its whole value
            // are skipped, so extra fields never fail parsing.
            when (reader.selectName(options)) {
                // An explicit null role throws here. An absent role throws after the loop instead.
                0 -> role = roleAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("role", "role", reader)
                1 -> content = contentAdapter.fromJson(reader)
                2 -> toolCalls = toolCallsAdapter.fromJson(reader)
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()

        // Role is checked only after endObject, so a missing role is reported once the whole
        // object has been consumed.
        return LlmResponseMessage(role ?: throw Util.missingProperty("role", "role", reader), content, toolCalls)
    }

    override fun toJson(writer: JsonWriter, value: LlmResponseMessage?) {
        // Null is rejected rather than written; wrapping with nullSafe allows null output.
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("role")
        roleAdapter.toJson(writer, value.role)
        writer.name("content")
        contentAdapter.toJson(writer, value.content)
        writer.name("tool_calls")
        toolCallsAdapter.toJson(writer, value.toolCalls)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(LlmResponseMessage)"
}
