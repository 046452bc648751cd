/*
 * Converts TtsRequest to and from JSON with Moshi string adapters. fromJson requires text and uses
 * a bit mask to track whether language and voice_id appeared. If either is absent it falls back to
 * the reflective defaults constructor cached in constructorRef, so language becomes "en" and
 * voiceId becomes null. toJson always writes all three names.
 */
package com.altenex.app.data.remote.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonReader.Options
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

import com.squareup.moshi.`internal`.Util
import com.squareup.moshi.`internal`.Util.missingProperty
import com.squareup.moshi.`internal`.Util.unexpectedNull

import java.lang.reflect.Constructor

public class TtsRequestJsonAdapter(moshi: Moshi) : JsonAdapter<TtsRequest>() {
  private val options: Options = Options.of("text", "language", "voice_id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "text")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "voiceId")

  @Volatile
  private var constructorRef: Constructor<TtsRequest>? = null

  override fun toString(): String = "GeneratedJsonAdapter(TtsRequest)"

  override fun fromJson(reader: JsonReader): TtsRequest {
    var text: String? = null
    var language: String? = null
    var voiceId: String? = null
    var mask = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // text
          val value = stringAdapter.fromJson(reader)
          if (value == null) {
            throw unexpectedNull("text", "text", reader)
          } else {
            text = value
          }
        }

        1 -> {
          // language
          val value = stringAdapter.fromJson(reader)
          if (value == null) {
            throw unexpectedNull("language", "language", reader)
          } else {
            language = value
          }
          // Bit 1 (value 2) is cleared only after a non-null language was stored, because a null
          // throws before reaching this line.
          mask = mask and 0xfffffffd.toInt()
        }

        2 -> {
          // voice_id
          voiceId = nullableStringAdapter.fromJson(reader)
          // Bit 2 (value 4) is cleared even for an explicit null voice_id, which is then passed as
          // given rather than defaulted.
          mask = mask and 0xfffffffb.toInt()
        }

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffff9 means bits 1 and 2 are both cleared, which guarantees language was stored
    // non-null, so the cast cannot fail. For example, {"text":"hi","language":"fr"} leaves mask
    // 0xfffffffd and takes the reflective path, giving voiceId null.
    if (mask == 0xfffffff9.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return TtsRequest(
          text = text ?: throw missingProperty("text", "text", reader),
          language = language as String,
          voiceId = voiceId
      )
    }
    // Reflectively invoke the synthetic defaults constructor
    val localConstructor: Constructor<TtsRequest> = this.constructorRef ?:
        TtsRequest::class.java.getDeclaredConstructor(String::class.java, String::class.java,
        String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it }
    // A bit still set makes the constructor ignore the null passed for that position and use the
    // default, so {"text":"hi"} with mask -1 yields language "en".
    return localConstructor.newInstance(
        text ?: throw missingProperty("text", "text", reader),
        language,
        voiceId,
        mask,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: TtsRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("text")
    stringAdapter.toJson(writer, value_.text)
    writer.name("language")
    stringAdapter.toJson(writer, value_.language)
    writer.name("voice_id")
    nullableStringAdapter.toJson(writer, value_.voiceId)
    writer.endObject()
  }
}
