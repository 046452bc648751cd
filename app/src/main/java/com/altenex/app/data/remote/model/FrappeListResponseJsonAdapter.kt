/*
 * Converts FrappeListResponse<T> to and from a JSON object whose data key holds an array. The
 * constructor needs one type argument for the element type. fromJson decodes data as a list, skips
 * other keys, and fails on a null or missing data, while toJson writes the list back under data.
 */
package com.altenex.app.data.remote.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Type

class FrappeListResponseJsonAdapter<T>(
  moshi: Moshi,
  types: Array<out Type>
) : JsonAdapter<FrappeListResponse<T>>() {
  init {
    require(types.size == 1) {
      "TypeVariable mismatch: Expecting 1 type for generic type variables [T], but received ${types.size}"
    }
  }

  private val options: JsonReader.Options = JsonReader.Options.of("data")

  /**
   * Wraps types[0] as List<T>, so each array element is decoded by the adapter this Moshi instance
   * has for that element type.
   */
  private val listAdapter: JsonAdapter<List<T>> = moshi.adapter(
      Types.newParameterizedType(List::class.java, types[0]), emptySet(),
      "data")

  override fun toString(): String = "GeneratedJsonAdapter(FrappeListResponse)"

  override fun fromJson(reader: JsonReader): FrappeListResponse<T> {
    var data_: List<T>? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null fails here, while an empty array gives an empty list.
        0 -> data_ = listAdapter.fromJson(reader) ?: throw Util.unexpectedNull("data_", "data",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return FrappeListResponse<T>(
        data_ ?: throw Util.missingProperty("data_", "data", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: FrappeListResponse<T>?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("data")
    listAdapter.toJson(writer, value.data)
    writer.endObject()
  }
}
