/*
 * Reads and writes LlmChoice as a JSON object with the keys message and finish_reason. Parsing
 * loops over the object's keys, sends each value to the adapter for its field, and skips unknown
 * keys. message must be present and non-null. finish_reason may be null or absent, and either case
 * yields a null finishReason. Writing always emits the two keys in the same order.
 */
package com.altenex.app.data.remote.model

import com.squareup.moshi.JsonReader.Options
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull

public class LlmChoiceJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<LlmChoice>() {
    private val options: Options = Options.of("message", "finish_reason")

    private val messageAdapter: JsonAdapter<LlmResponseMessage> =
        moshi.adapter<LlmResponseMessage>(LlmResponseMessage::class.java, emptySet(), "message")

    /**
     * The adapter is typed as nullable so that a JSON null for finish_reason passes through
     * without an error.
     */
    private val finishReasonAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java, emptySet(),
        "finishReason")

    public override fun fromJson(reader: JsonReader): LlmChoice {
        var message: LlmResponseMessage? = null
        var finishReason: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> message = messageAdapter.fromJson(reader) ?: throw unexpectedNull("message",
                    "message", reader)
                // There is no null check here, unlike message; a null or absent finish_reason both
                // leave finishReason null.
                1 -> finishReason = finishReasonAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return LlmChoice(
            message = message ?: throw missingProperty("message", "message", reader),
            finishReason = finishReason,
        )
    }

    public override fun toJson(writer: JsonWriter, value_: LlmChoice?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("message")
        messageAdapter.toJson(writer, value_.message)
        writer.name("finish_reason")
        // A null finishReason is written through this adapter, and whether the key then appears
        // depends on the writer's serializeNulls setting.
        finishReasonAdapter.toJson(writer, value_.finishReason)
        writer.endObject()
    }

    public override fun toString(): String = buildString(31) {
            append("GeneratedJsonAdapter(").append("LlmChoice").append(')') }
}
