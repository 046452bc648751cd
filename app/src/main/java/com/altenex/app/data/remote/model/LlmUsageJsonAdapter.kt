/*
 * Turns a usage JSON object into LlmUsage and back. Both counts are required, so fromJson collects
 * them into nullable locals and skips unknown keys. Once the object closes, it builds LlmUsage
 * with its primary constructor. toJson writes both keys in a fixed order.
 */
package com.altenex.app.data.remote.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull

class LlmUsageJsonAdapter(moshi: Moshi) : JsonAdapter<LlmUsage>() {
  private val options: JsonReader.Options = JsonReader.Options.of("prompt_tokens", "completion_tokens")

  /**
   * One Int adapter serves both counts.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "promptTokens")

  override fun toString(): String = buildString(30) {
      append("GeneratedJsonAdapter(").append("LlmUsage").append(')') }

  override fun fromJson(reader: JsonReader): LlmUsage {
    var promptTokens: Int? = null
    var completionTokens: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        // A JSON null here throws unexpectedNull naming both promptTokens and prompt_tokens, so
        // zero is never substituted for a missing value.
        0 -> promptTokens = intAdapter.fromJson(reader) ?: throw
            unexpectedNull("promptTokens", "prompt_tokens", reader)
        1 -> completionTokens = intAdapter.fromJson(reader) ?: throw
            unexpectedNull("completionTokens", "completion_tokens", reader)
      }
    }
    reader.endObject()
    // Example: {"prompt_tokens":12} leaves completionTokens null and throws missingProperty for
    // completionTokens. {"prompt_tokens":12,"completion_tokens":5,"extra":1} yields LlmUsage(12,
    // 5).
    return LlmUsage(
        promptTokens = promptTokens ?: throw missingProperty("promptTokens", "prompt_tokens",
                reader),
        completionTokens = completionTokens ?: throw missingProperty("completionTokens",
                "completion_tokens", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: LlmUsage?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in " +
          ".nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("prompt_tokens")
    intAdapter.toJson(writer, value_.promptTokens)
    writer.name("completion_tokens")
    intAdapter.toJson(writer, value_.completionTokens)
    writer.endObject()
  }
}
