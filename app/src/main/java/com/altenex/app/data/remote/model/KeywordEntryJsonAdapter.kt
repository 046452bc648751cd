/*
 * Converts KeywordEntry to and from a JSON object with the keys real_word, code_word and category,
 * all strings. fromJson collects the three values in any order and skips unknown keys. It throws
 * at once on a null value, or after the object closes if a key is missing. toJson writes the three
 * keys in that same order.
 */
package com.altenex.app.data.remote.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class KeywordEntryJsonAdapter(
  moshi: Moshi
) : JsonAdapter<KeywordEntry>() {
  /**
   * Branch numbers in fromJson are positions in this list, so the two must change together.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("real_word", "code_word",
      "category")

  /**
   * One adapter serves all three fields, since each is a non-null String.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "realWord")

  override fun toString(): String = "GeneratedJsonAdapter(KeywordEntry)"

  override fun fromJson(reader: JsonReader): KeywordEntry {
    var realWord: String? = null
    var codeword: String? = null
    var category: String? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // If a key repeats, the later value replaces the earlier one.
        0 -> realWord = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("realWord",
            "real_word", reader)
        1 -> codeword = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("codeword",
            "code_word", reader)
        2 -> category = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("category",
            "category", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return KeywordEntry(
        realWord = realWord ?: throw Util.missingProperty("realWord", "real_word", reader),
        codeword = codeword ?: throw Util.missingProperty("codeword", "code_word", reader),
        category = category ?: throw Util.missingProperty("category", "category", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: KeywordEntry?) {
    // A null entry throws rather than being written as JSON null.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("real_word")
    stringAdapter.toJson(writer, value.realWord)
    writer.name("code_word")
    stringAdapter.toJson(writer, value.codeword)
    writer.name("category")
    stringAdapter.toJson(writer, value.category)
    writer.endObject()
  }
}
