/*
 * Converts LlmToolCall objects to and from JSON objects with the keys id, type and function. Each
 * value is handed to a Moshi adapter that is built once per instance. fromJson walks the object
 * and records in a bit mask whether id was present. It then chooses between the primary
 * constructor and a cached reflective constructor that can apply LlmToolCall's default for id.
 * toJson writes the three keys back in a fixed order.
 */
package com.altenex.app.data.remote.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull
import java.lang.reflect.Constructor

class LlmToolCallJsonAdapter(moshi: Moshi) : JsonAdapter<LlmToolCall>() {
  private val options: JsonReader.Options = JsonReader.Options.of("id", "type", "function")

  private val idAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "id")

  private val typeAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "type")

  private val functionAdapter: JsonAdapter<LlmToolCallFunction> =
      moshi.adapter(LlmToolCallFunction::class.java, emptySet(), "function")

  /**
   * Reflective constructor, cached after its first lookup so later parses skip
   * getDeclaredConstructor; volatile makes the stored reference visible to other threads.
   */
  @Volatile
  private var constructorRef: Constructor<LlmToolCall>? = null

  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("LlmToolCall").append(')') }

  override fun fromJson(reader: JsonReader): LlmToolCall {
    var id: String? = null
    var type: String? = null
    var function: LlmToolCallFunction? = null
    // All 32 bits start set. Bit 0 stands for id and is cleared only when the id key appears, even
    // when its value is a JSON null.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          id = idAdapter.fromJson(reader)
          // -1 and 0xfffffffe leaves -2, the value checked after the loop.
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        // type and function reject a JSON null at once; a repeated key simply overwrites the
        // earlier value.
        1 -> type = typeAdapter.fromJson(reader) ?: throw unexpectedNull("type", "type", reader)
        2 -> function = functionAdapter.fromJson(reader) ?: throw unexpectedNull("function",
            "function", reader)
      }
    }
    reader.endObject()
    // The mask is -2 only when id was read, so every argument is known and the primary constructor
    // is enough. A missing type or function throws missingProperty with the Kotlin and JSON names.
    return if (mask0 == 0xfffffffe.toInt()) {
      LlmToolCall(
          id = id,
          type = type ?: throw missingProperty("type", "type", reader),
          function = function ?: throw missingProperty("function", "function", reader)
      )
    } else {
      // When id is absent, bit 0 is still set, which tells the mask-taking constructor to use
      // LlmToolCall's default for id. The trailing null fills the constructor-marker slot.
      val localConstructor: Constructor<LlmToolCall> = this.constructorRef ?:
          LlmToolCall::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          LlmToolCallFunction::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      localConstructor.newInstance(
          id,
          type ?: throw missingProperty("type", "type", reader),
          function ?: throw missingProperty("function", "function", reader),
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: LlmToolCall?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in " +
          ".nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    // A null id is passed to idAdapter unchanged; the writer's null handling decides what appears.
    idAdapter.toJson(writer, value_.id)
    writer.name("type")
    typeAdapter.toJson(writer, value_.type)
    writer.name("function")
    functionAdapter.toJson(writer, value_.function)
    writer.endObject()
  }
}
