/*
 * Converts between LlmFunction and a JSON object with keys "name", "description" and "parameters".
 * fromJson reads the object in one pass. It uses each key's index in options to pick the delegate
 * adapter, keeps each result in a local nullable variable, and builds LlmFunction only after
 * endObject. toJson writes the three keys in a fixed order through the same delegates. The
 * delegate adapters are built once, from the Moshi passed to the constructor, and reused for every
 * call.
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

/**
 * All three keys must be present and non-null, or reading throws.
 */
public class LlmFunctionJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<LlmFunction>() {
    /**
     * selectName returns a key's position in this list, so the branches 0, 1 and 2 in fromJson
     * depend on this order.
     */
    private val options: Options = Options.of("name", "description",
        "parameters")

    /**
     * The same non-null String adapter serves both "name" and "description", so both reject null.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
        emptySet(), "name")

    /**
     * Values are typed Any, so nested objects, arrays, numbers and booleans pass through in
     * whatever form the Moshi instance gives them.
     */
    private val parametersAdapter: JsonAdapter<Map<String, Any>> =
        moshi.adapter<Map<String, Any>>(Types.newParameterizedType(Map::class.java, String::class.java,
        Any::class.java), emptySet(), "parameters")

    public override fun fromJson(reader: JsonReader): LlmFunction {
        var name: String? = null
        var description: String? = null
        var parameters: Map<String, Any>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // If a key repeats in the input, it is read again and the later value replaces the
            // earlier one.
            when (reader.selectName(options)) {
                0 -> name = stringAdapter.fromJson(reader) ?: throw unexpectedNull("name", "name",
                    reader)
                1 -> description = stringAdapter.fromJson(reader) ?: throw unexpectedNull("description", "description", reader)

                2 -> parameters = parametersAdapter.fromJson(reader) ?:
                        throw unexpectedNull("parameters", "parameters", reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // An explicit JSON null fails at once inside the loop with unexpectedNull. An absent key
        // is caught only below, after the whole object is consumed, with missingProperty.
        reader.endObject()
        return LlmFunction(
            name = name ?: throw missingProperty("name", "name", reader),
            description = description ?: throw missingProperty("description", "description",
                reader),
            parameters = parameters ?: throw missingProperty("parameters", "parameters", reader),
        )
    }

    public override fun toJson(writer: JsonWriter, value_: LlmFunction?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All three keys are written on every call, in the same order as options.
        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("description")
        stringAdapter.toJson(writer, value_.description)
        writer.name("parameters")
        parametersAdapter.toJson(writer, value_.parameters)
        writer.endObject()
    }

    /**
     * 21 prefix chars, 11 for "LlmFunction" and 1 for ')' make 33.
     */
    public override fun toString(): String = buildString(33) {
            append("GeneratedJsonAdapter(").append("LlmFunction").append(')') }
}
