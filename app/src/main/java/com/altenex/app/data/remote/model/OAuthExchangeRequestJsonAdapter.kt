/*
 * Serializes OAuthExchangeRequest to a JSON object with code, code_verifier, device_id and
 * device_model, and parses it back. The three required strings share one non-null adapter, while
 * device_model has its own nullable adapter. fromJson fills locals and skips unknown keys. It then
 * calls the primary constructor, throwing for any missing required key.
 */
package com.altenex.app.data.remote.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull

class OAuthExchangeRequestJsonAdapter(moshi: Moshi) : JsonAdapter<OAuthExchangeRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("code", "code_verifier", "device_id",
      "device_model")

  private val codeAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "code")

  /**
   * A separate nullable adapter lets a JSON null for device_model pass instead of raising
   * unexpectedNull.
   */
  private val deviceModelAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "deviceModel")

  override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("OAuthExchangeRequest").append(')') }

  override fun fromJson(reader: JsonReader): OAuthExchangeRequest {
    var code: String? = null
    var codeVerifier: String? = null
    var deviceId: String? = null
    var deviceModel: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> code = codeAdapter.fromJson(reader) ?: throw unexpectedNull("code", "code", reader)
        1 -> codeVerifier = codeAdapter.fromJson(reader) ?: throw unexpectedNull("codeVerifier",
                "code_verifier", reader)
        2 -> deviceId = codeAdapter.fromJson(reader) ?: throw unexpectedNull("deviceId",
                "device_id", reader)
        // No null check here: an explicit null and an absent key both leave deviceModel null.
        3 -> deviceModel = deviceModelAdapter.fromJson(reader)
      }
    }
    reader.endObject()
    // No defaults are involved, so the primary constructor is called directly. For example,
    // {"code":"a","code_verifier":"b","device_id":"c"} gives a request whose deviceModel is null.
    return OAuthExchangeRequest(
        code = code ?: throw missingProperty("code", "code", reader),
        codeVerifier = codeVerifier ?: throw missingProperty("codeVerifier", "code_verifier",
                reader),
        deviceId = deviceId ?: throw missingProperty("deviceId", "device_id", reader),
        deviceModel = deviceModel
    )
  }

  override fun toJson(writer: JsonWriter, value_: OAuthExchangeRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in " +
          ".nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("code")
    codeAdapter.toJson(writer, value_.code)
    writer.name("code_verifier")
    codeAdapter.toJson(writer, value_.codeVerifier)
    writer.name("device_id")
    codeAdapter.toJson(writer, value_.deviceId)
    // A null deviceModel goes to the nullable adapter; whether device_model then appears rests on
    // the writer's null setting.
    writer.name("device_model")
    deviceModelAdapter.toJson(writer, value_.deviceModel)
    writer.endObject()
  }
}
