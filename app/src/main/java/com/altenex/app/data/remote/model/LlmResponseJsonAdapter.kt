/*
 * Converts LlmResponse to and from JSON with Moshi, reading id, choices and usage in any order and
 * skipping other keys. fromJson tracks in a bit mask whether the defaulted id and choices
 * appeared. If both did, it builds the object directly. Otherwise it reflectively calls the
 * synthetic defaults constructor, cached after the first lookup, so missing values take their
 * defaults. toJson writes all three keys.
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
 * [JsonAdapter] for [LlmResponse].
 */
class LlmResponseJsonAdapter(moshi: Moshi) : JsonAdapter<LlmResponse>() {

    private val options: JsonReader.Options = JsonReader.Options.of("id", "choices", "usage")

    private val idAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "id")

    private val choicesAdapter: JsonAdapter<List<LlmChoice>> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, LlmChoice::class.java),
            emptySet(),
            "choices",
        )

    private val usageAdapter: JsonAdapter<LlmUsage?> =
        moshi.adapter(LlmUsage::class.java, emptySet(), "usage")

    @Volatile
    private var constructorRef: Constructor<LlmResponse>? = null

    override fun fromJson(reader: JsonReader): LlmResponse {
        var id: String? = null
        var choices: List<LlmChoice>? = null
        var usage: LlmUsage? = null
        // A cleared bit marks a defaulted parameter that was read: 1 = id, 2 = choices
        var mask = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit null id still clears the 1 bit, so null replaces the default.
                0 -> { id = idAdapter.fromJson(reader); mask = mask and 0x1.inv() }
                1 -> {
                    // A null choices array is rejected, but an absent one falls back to the
                    // declared default.
                    choices = choicesAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("choices", "choices", reader)
                    mask = mask and 0x2.inv()
                }
                // usage carries no mask bit, so an absent key and a null value both yield null.
                2 -> usage = usageAdapter.fromJson(reader)
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()

        // Clearing the 1 and 2 bits from -1 gives -4. Example: a reply with choices and usage but
        // no id clears only the 2 bit, giving -3, so it takes the reflective path and id defaults.
        if (mask == -4) { // id and choices were both read, no defaults needed
            // The cast holds because the 2 bit is cleared only after a non-null choices was
            // assigned.
            return LlmResponse(id = id, choices = choices as List<LlmChoice>, usage = usage)
        }
        // Let the synthetic defaults constructor fill in the parameters that were not read
        val constructor: Constructor<LlmResponse> = constructorRef
            ?: LlmResponse::class.java.getDeclaredConstructor(
                String::class.java,
                List::class.java,
                LlmUsage::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also { constructorRef = it }
        // Set bits in the mask pick which arguments the constructor replaces with defaults; null
        // fills the marker slot.
        return constructor.newInstance(id, choices, usage, mask, null)
    }

    override fun toJson(writer: JsonWriter, value: LlmResponse?) {
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("id")
        idAdapter.toJson(writer, value.id)
        writer.name("choices")
        choicesAdapter.toJson(writer, value.choices)
        writer.name("usage")
        usageAdapter.toJson(writer, value.usage)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(LlmResponse)"
}
