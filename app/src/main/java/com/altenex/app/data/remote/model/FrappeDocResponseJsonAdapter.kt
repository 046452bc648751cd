/*
 * Converts FrappeDocResponse<T> to and from a JSON object whose data key holds the payload. The
 * constructor takes the resolved type argument for T and builds the payload adapter from it.
 * fromJson reads data with that adapter, skips other keys, and fails if data is null or absent,
 * while toJson writes only data.
 */
package com.altenex.app.data.remote.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Type

class FrappeDocResponseJsonAdapter<T>(
  moshi: Moshi,
  types: Array<out Type>
) : JsonAdapter<FrappeDocResponse<T>>() {
  init {
    // Exactly one type argument is accepted, since T is the only type parameter.
    require(types.size == 1) {
      "TypeVariable mismatch: Expecting 1 type for generic type variables [T], but received ${types.size}"
    }
  }

  private val options: JsonReader.Options = JsonReader.Options.of("data")

  private val dataAdapter: JsonAdapter<Any?> = moshi.adapter(types[0], emptySet(), "data")

  override fun toString(): String = "GeneratedJsonAdapter(FrappeDocResponse)"

  override fun fromJson(reader: JsonReader): FrappeDocResponse<T> {
    var data_: T? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // The cast to T is unchecked, and a JSON null fails here even when T itself is nullable.
          @Suppress("UNCHECKED_CAST")
          data_ = dataAdapter.fromJson(reader) as T? ?: throw Util.unexpectedNull("data_", "data",
              reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return FrappeDocResponse<T>(
        data_ ?: throw Util.missingProperty("data_", "data", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: FrappeDocResponse<T>?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("data")
    dataAdapter.toJson(writer, value.data)
    writer.endObject()
  }
}
