/*
 * Converts LlmRequest to and from JSON with Moshi, sending messages, tools, tool_choice and stream
 * through one delegate adapter each. fromJson reads keys in any order, skips unknown ones and
 * records in a bit mask which defaulted parameters appeared. When both appeared it calls the
 * primary constructor; otherwise it reflectively calls Kotlin's synthetic defaults constructor,
 * cached in constructorRef, so absent values take their declared defaults. toJson writes the four
 * keys in a fixed order.
 */
package com.altenex.app.data.remote.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * [JsonAdapter] for [LlmRequest].
 */
class LlmRequestJsonAdapter(moshi: Moshi) : JsonAdapter<LlmRequest>() {

    /**
     * Index order here must match the when branches in fromJson; selectName returns -1 for any
     * name not listed.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("messages", "tools", "tool_choice", "stream")

    private val messagesAdapter: JsonAdapter<List<LlmMessage>> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, LlmMessage::class.java),
            emptySet(),
            "messages",
        )

    private val toolsAdapter: JsonAdapter<List<LlmTool>?> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, LlmTool::class.java),
            emptySet(),
            "tools",
        )

    private val toolChoiceAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "toolChoice")

    private val streamAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.javaPrimitiveType!!, emptySet(), "stream")

    @Volatile
    private var constructorRef: Constructor<LlmRequest>? = null

    override fun fromJson(reader: JsonReader): LlmRequest {
        var messages: List<LlmMessage>? = null
        var tools: List<LlmTool>? = null
        var toolChoice: String? = null
        var stream: Boolean = false
        // A cleared bit marks a defaulted parameter that was read: 4 = tool_choice, 8 = stream
        var mask = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit null messages fails here, while an absent key fails later with
                    // missingProperty.
                    messages = messagesAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("messages", "messages", reader)
                }
                // tools has no mask bit, so a missing key and an explicit null both leave it null.
                1 -> tools = toolsAdapter.fromJson(reader)
                // The bit is cleared even for a JSON null, so an explicit null replaces the
                // default instead of falling back to it.
                2 -> { toolChoice = toolChoiceAdapter.fromJson(reader); mask = mask and 0x4.inv() }
                3 -> {
                    stream = streamAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("stream", "stream", reader)
                    mask = mask and 0x8.inv()
                }
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()

        // -1 with the 4 and 8 bits cleared is -13. Example: a body with only messages and stream
        // clears just the 8 bit, giving -9, so it takes the reflective path and toolChoice gets
        // its default.
        if (mask == -13) { // tool_choice and stream were both read, no defaults needed
            return LlmRequest(
                messages = messages ?: throw Util.missingProperty("messages", "messages", reader),
                tools = tools,
                toolChoice = toolChoice,
                stream = stream,
            )
        }
        // Let the synthetic defaults constructor fill in the parameters that were not read
        val constructor: Constructor<LlmRequest> = constructorRef
            ?: LlmRequest::class.java.getDeclaredConstructor(
                List::class.java,
                List::class.java,
                String::class.java,
                Boolean::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also { constructorRef = it }
        // Set bits in the mask tell the synthetic constructor which arguments to replace with
        // defaults; the trailing null fills its marker parameter.
        return constructor.newInstance(
            messages ?: throw Util.missingProperty("messages", "messages", reader),
            tools,
            toolChoice,
            stream,
            mask,
            null,
        )
    }

    override fun toJson(writer: JsonWriter, value: LlmRequest?) {
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("messages")
        messagesAdapter.toJson(writer, value.messages)
        writer.name("tools")
        toolsAdapter.toJson(writer, value.tools)
        writer.name("tool_choice")
        toolChoiceAdapter.toJson(writer, value.toolChoice)
        writer.name("stream")
        streamAdapter.toJson(writer, value.stream)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(LlmRequest)"
}
