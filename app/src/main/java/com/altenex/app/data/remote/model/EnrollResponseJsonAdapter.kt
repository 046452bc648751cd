/*
 * Converts EnrollResponse to and from a JSON object with the keys device_token, ntfy_topic,
 * frappe_user and frappe_full_name. fromJson reads the keys in any order into locals and skips
 * unknown keys. It throws if the token or topic is null or absent, and it records in a bit mask
 * which optional keys appeared. That mask chooses between the plain constructor and a reflective
 * constructor, which is looked up once and then reused.
 */
package com.altenex.app.data.remote.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class EnrollResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<EnrollResponse>() {
  /**
   * selectName returns a key's index in this list, so the branch numbers in fromJson must follow
   * this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("device_token", "ntfy_topic",
      "frappe_user", "frappe_full_name")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "deviceToken")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "frappeUser")

  @Volatile
  private var constructorRef: Constructor<EnrollResponse>? = null

  override fun toString(): String = "GeneratedJsonAdapter(EnrollResponse)"

  override fun fromJson(reader: JsonReader): EnrollResponse {
    var deviceToken: String? = null
    var ntfyTopic: String? = null
    var frappeUser: String? = null
    var frappeFullName: String? = null
    // All bits start set. Bit 2 or bit 3 is cleared when frappe_user or frappe_full_name is read,
    // matching those parameters' positions.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> deviceToken = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceToken",
            "device_token", reader)
        1 -> ntfyTopic = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ntfyTopic",
            "ntfy_topic", reader)
        2 -> {
          frappeUser = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          frappeFullName = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // If both optional keys are read, the mask is 0xfffffff3. If only frappe_user is read, it
    // stays 0xfffffffb, and the reflective path lets the constructor fill frappeFullName from its
    // default.
    if (mask0 == 0xfffffff3.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return EnrollResponse(
          deviceToken = deviceToken ?: throw Util.missingProperty("deviceToken", "device_token",
              reader),
          ntfyTopic = ntfyTopic ?: throw Util.missingProperty("ntfyTopic", "ntfy_topic", reader),
          frappeUser = frappeUser,
          frappeFullName = frappeFullName
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor = this.constructorRef ?: EnrollResponse::class.java.getDeclaredConstructor(
          String::class.java, String::class.java, String::class.java, String::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it
      }
      // A set bit in the mask tells the constructor to use that parameter's default, and the last
      // argument fills the marker slot.
      return localConstructor.newInstance(
          deviceToken ?: throw Util.missingProperty("deviceToken", "device_token", reader),
          ntfyTopic ?: throw Util.missingProperty("ntfyTopic", "ntfy_topic", reader),
          frappeUser,
          frappeFullName,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: EnrollResponse?) {
    // A null value throws instead of being written as JSON null.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("device_token")
    stringAdapter.toJson(writer, value.deviceToken)
    writer.name("ntfy_topic")
    stringAdapter.toJson(writer, value.ntfyTopic)
    writer.name("frappe_user")
    nullableStringAdapter.toJson(writer, value.frappeUser)
    writer.name("frappe_full_name")
    nullableStringAdapter.toJson(writer, value.frappeFullName)
    writer.endObject()
  }
}
