/*
 * Converts the OAuth exchange JSON object to and from OAuthExchangeResponse through Moshi string
 * adapters. fromJson reads the object's names and uses a bit mask to record which optional fields
 * appeared. If both optional fields appeared it calls the primary constructor; otherwise it calls
 * the reflective defaults constructor cached in constructorRef, so absent fields get their
 * declared defaults. toJson writes all four names in a fixed order.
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

public class OAuthExchangeResponseJsonAdapter(moshi: Moshi) :
    JsonAdapter<OAuthExchangeResponse>() {
  /**
   * selectName returns a name's position in this list, so the order must match the 0 to 3 branches
   * in fromJson; any other name gives -1.
   */
  private val options: Options = Options.of("device_token", "ntfy_topic", "frappe_user",
      "frappe_full_name")

  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "deviceToken")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "frappeUser")

  @Volatile
  private var constructorRef: Constructor<OAuthExchangeResponse>? = null

  override fun toString(): String = "GeneratedJsonAdapter(OAuthExchangeResponse)"

  override fun fromJson(reader: JsonReader): OAuthExchangeResponse {
    var deviceToken: String? = null
    var ntfyTopic: String? = null
    var frappeUser: String? = null
    var frappeFullName: String? = null
    // Every bit starts set; reading frappe_user clears bit 2 (value 4) and reading
    // frappe_full_name clears bit 3 (value 8), which are their parameter positions, and a bit left
    // set makes the defaults constructor use that parameter's default.
    var mask = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // device_token
          val value = stringAdapter.fromJson(reader) ?: throw unexpectedNull("deviceToken",
              "device_token", reader)
          deviceToken = value
        }

        1 -> {
          // ntfy_topic
          val value = stringAdapter.fromJson(reader) ?: throw unexpectedNull("ntfyTopic",
              "ntfy_topic", reader)
          ntfyTopic = value
        }

        2 -> {
          // frappe_user
          frappeUser = nullableStringAdapter.fromJson(reader)
          // The bit is cleared even for an explicit JSON null, so a present null is passed as
          // given rather than defaulted.
          mask = mask and 0xfffffffb.toInt()
        }

        3 -> {
          // frappe_full_name
          frappeFullName = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xfffffff7.toInt()
        }

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffff3 is -1 with bits 2 and 3 cleared. An object lacking only frappe_full_name leaves
    // 0xfffffffb, so the reflective path runs and that field takes its default.
    if (mask == 0xfffffff3.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return OAuthExchangeResponse(
          deviceToken = deviceToken ?: throw missingProperty("deviceToken", "device_token", reader),
          ntfyTopic = ntfyTopic ?: throw missingProperty("ntfyTopic", "ntfy_topic", reader),
          frappeUser = frappeUser,
          frappeFullName = frappeFullName
      )
    }
    // Reflectively invoke the synthetic defaults constructor
    val localConstructor: Constructor<OAuthExchangeResponse> = this.constructorRef ?:
        OAuthExchangeResponse::class.java.getDeclaredConstructor(String::class.java,
        String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // Required fields are checked after endObject on both paths, so a missing device_token or
    // ntfy_topic fails with missingProperty; the final null fills the marker parameter.
    return localConstructor.newInstance(
        deviceToken ?: throw missingProperty("deviceToken", "device_token", reader),
        ntfyTopic ?: throw missingProperty("ntfyTopic", "ntfy_topic", reader),
        frappeUser,
        frappeFullName,
        mask,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: OAuthExchangeResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("device_token")
    stringAdapter.toJson(writer, value_.deviceToken)
    writer.name("ntfy_topic")
    stringAdapter.toJson(writer, value_.ntfyTopic)
    writer.name("frappe_user")
    nullableStringAdapter.toJson(writer, value_.frappeUser)
    writer.name("frappe_full_name")
    nullableStringAdapter.toJson(writer, value_.frappeFullName)
    writer.endObject()
  }
}
