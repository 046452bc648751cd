/*
 * Reads and writes LlmTool as a JSON object with type and function keys. fromJson loops over the
 * keys and requires function. It tracks in a bit mask whether type was supplied, so a missing type
 * can fall back to the class default through a cached reflective constructor. toJson writes both
 * keys in order and rejects a null value.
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

class LlmToolJsonAdapter(moshi: Moshi) : JsonAdapter<LlmTool>() {
  private val options: JsonReader.Options = JsonReader.Options.of("type", "function")

  private val typeAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "type")

  private val functionAdapter: JsonAdapter<LlmFunction> =
      moshi.adapter(LlmFunction::class.java, emptySet(), "function")

  /**
   * Cached after the first lookup so reflection runs only until a constructor is stored; volatile
   * publishes it to other threads.
   */
  @Volatile
  private var constructorRef: Constructor<LlmTool>? = null

  override fun toString(): String = buildString(29) {
      append("GeneratedJsonAdapter(").append("LlmTool").append(')') }

  override fun fromJson(reader: JsonReader): LlmTool {
    var type: String? = null
    var function: LlmFunction? = null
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
          type = typeAdapter.fromJson(reader) ?: throw unexpectedNull("type", "type", reader)
          // Clearing bit 0 (-1 becomes -2) marks type as read; the value itself was already
          // checked for JSON null just above.
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> function = functionAdapter.fromJson(reader) ?: throw unexpectedNull("function",
            "function", reader)
      }
    }
    reader.endObject()
    // A mask of -2 means type was set to a non-null string, which is why the unchecked cast cannot
    // fail here.
    return if (mask0 == 0xfffffffe.toInt()) {
      LlmTool(
          type = type as String,
          function = function ?: throw missingProperty("function", "function", reader)
      )
    } else {
      // Without a type key, type is still null and bit 0 is still set, so the mask-taking
      // constructor substitutes the default for type. function remains mandatory in both branches.
      val localConstructor: Constructor<LlmTool> = this.constructorRef ?:
          LlmTool::class.java.getDeclaredConstructor(String::class.java,
          LlmFunction::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      localConstructor.newInstance(
          type,
          function ?: throw missingProperty("function", "function", reader),
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: LlmTool?) {
    // Writing a null LlmTool is refused; callers who want null output need the nullSafe wrapper
    // named in the message.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in " +
          ".nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("type")
    typeAdapter.toJson(writer, value_.type)
    writer.name("function")
    functionAdapter.toJson(writer, value_.function)
    writer.endObject()
  }
}
