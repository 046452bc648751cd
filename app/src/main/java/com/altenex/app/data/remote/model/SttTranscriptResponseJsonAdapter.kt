/*
 * Converts a single-field speech-to-text JSON object to and from SttTranscriptResponse. fromJson
 * skips every name except text and requires text to be present and non-null, and toJson writes it
 * back under the same name.
 */
package com.altenex.app.data.remote.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonReader.Options
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

import com.squareup.moshi.`internal`.Util.missingProperty
import com.squareup.moshi.`internal`.Util.unexpectedNull

public class SttTranscriptResponseJsonAdapter(moshi: Moshi) :
    JsonAdapter<SttTranscriptResponse>() {
  private val options: Options = Options.of("text")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "text")

  override fun toString(): String = "GeneratedJsonAdapter(SttTranscriptResponse)"

  override fun fromJson(reader: JsonReader): SttTranscriptResponse {
    var text: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // text
          val value = stringAdapter.fromJson(reader)
          // An explicit JSON null for text fails at once, while an absent text fails through
          // missingProperty once the object closes; a repeated text key keeps the last value.
          if (value == null) {
            throw unexpectedNull("text", "text", reader)
          } else {
            text = value
          }
        }

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Unknown names are dropped together with their whole value, including nested objects or
          // arrays, so extra fields do not break parsing.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return SttTranscriptResponse(
        text = text ?: throw missingProperty("text", "text", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: SttTranscriptResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("text")
    stringAdapter.toJson(writer, value_.text)
    writer.endObject()
  }
}
