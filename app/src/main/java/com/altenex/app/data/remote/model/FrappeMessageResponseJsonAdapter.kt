/*
 * Converts FrappeMessageResponse to and from a JSON object with a single message key whose value
 * can be any JSON. fromJson skips other keys and never fails for a null or missing message. toJson
 * writes message back with the same untyped adapter.
 */
package com.altenex.app.data.remote.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class FrappeMessageResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<FrappeMessageResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("message")

  private val messageAdapter: JsonAdapter<Any?> = moshi.adapter(Any::class.java, emptySet(),
      "message")

  override fun toString(): String = "GeneratedJsonAdapter(FrappeMessageResponse)"

  override fun fromJson(reader: JsonReader): FrappeMessageResponse {
    var message: Any? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // There is no null check, so both a JSON null and an absent key leave message null.
        0 -> message = messageAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return FrappeMessageResponse(
        message = message,
    )
  }

  override fun toJson(writer: JsonWriter, value: FrappeMessageResponse?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("message")
    messageAdapter.toJson(writer, value.message)
    writer.endObject()
  }
}
