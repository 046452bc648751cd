/*
 * Reads and writes LlmMessage as a JSON object with the keys role, content, tool_calls and
 * tool_call_id. fromJson records in a bitmask which of the two defaulted fields were actually
 * present. When both were present it calls the primary constructor. Otherwise it reflectively
 * calls Kotlin's defaults constructor and passes the mask, so the absent ones take their default
 * values. role is the only field whose null or absence throws.
 */
package com.altenex.app.data.remote.model

import com.squareup.moshi.JsonReader.Options
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull
import java.lang.reflect.Constructor

public class LlmMessageJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<LlmMessage>() {
    private val options: Options = Options.of("role", "content", "tool_calls",
        "tool_call_id")

    private val roleAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
        emptySet(), "role")

    /**
     * content is typed Any, so Moshi's built-in object adapter produces maps, lists, strings,
     * numbers, booleans or null, whatever shape the JSON holds.
     */
    private val contentAdapter: JsonAdapter<Any?> = moshi.adapter<Any?>(Any::class.java, emptySet(),
        "content")

    private val toolCallsAdapter: JsonAdapter<List<LlmToolCall>?> =
        moshi.adapter<List<LlmToolCall>?>(Types.newParameterizedType(List::class.java,
        LlmToolCall::class.java), emptySet(), "toolCalls")

    private val toolCallIdAdapter: JsonAdapter<String?> =
        moshi.adapter<String?>(String::class.java,
        emptySet(), "toolCallId")

    /**
     * The defaults constructor is looked up lazily and reused. If two threads both see null on
     * their first call, each looks it up and either result is stored.
     */
    @Volatile
    private var constructorCache: Constructor<LlmMessage>? = null

    public override fun fromJson(reader: JsonReader): LlmMessage {
        var role: String? = null
        var content: Any? = null
        var toolCalls: List<LlmToolCall>? = null
        var toolCallId: String? = null
        // Every bit starts set. Bit 2 (0x4) stands for toolCalls and bit 3 (0x8) for toolCallId,
        // and a bit is cleared when its key is read, even if the value is null.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> role = roleAdapter.fromJson(reader) ?: throw unexpectedNull("role", "role",
                    reader)
                1 -> content = contentAdapter.fromJson(reader)
                2 -> {
                    toolCalls = toolCallsAdapter.fromJson(reader)
                    // Clears bit 2; for example, -1 becomes 0xfffffffb when tool_calls is present.
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    toolCallId = toolCallIdAdapter.fromJson(reader)
                    // Clears bit 3. With both keys read, the mask becomes 0xfffffff3.
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffffff3 means both defaulted keys were present, so every argument is known and
        // reflection is skipped. A message carrying only role and content keeps the mask at -1 and
        // takes the else branch.
        return if (mask0 == 0xfffffff3.toInt()) {
            @Suppress("UNCHECKED_CAST")
            LlmMessage(
                role = role ?: throw missingProperty("role", "role", reader),
                content = content,
                toolCalls = toolCalls,
                toolCallId = toolCallId,
            )
        } else {
            // The parameter list matches the defaults constructor: the four fields, the int mask,
            // then the marker type.
            val localConstructor: Constructor<LlmMessage> = this.constructorCache ?:
                LlmMessage::class.java.getDeclaredConstructor(String::class.java, Any::class.java,
                List::class.java, String::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorCache = it
            }
            // The mask is passed so that set bits make Kotlin use the defaults; the trailing null
            // fills the marker slot. role is still checked first, so a missing role throws before
            // any reflective call.
            localConstructor.newInstance(
                role ?: throw missingProperty("role", "role", reader),
                content,
                toolCalls,
                toolCallId,
                mask0,
                null)
        }
    }

    public override fun toJson(writer: JsonWriter, value_: LlmMessage?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("role")
        roleAdapter.toJson(writer, value_.role)
        writer.name("content")
        // All four keys are written even when values are null, so the output depends on the
        // writer's serializeNulls setting to decide whether null entries appear.
        contentAdapter.toJson(writer, value_.content)
        writer.name("tool_calls")
        toolCallsAdapter.toJson(writer, value_.toolCalls)
        writer.name("tool_call_id")
        toolCallIdAdapter.toJson(writer, value_.toolCallId)
        writer.endObject()
    }

    public override fun toString(): String = buildString(32) {
            append("GeneratedJsonAdapter(").append("LlmMessage").append(')') }
}
