/*
 * Maps a JSON object with client_id, authorize_url, redirect_uri and scope onto
 * OAuthConfigResponse and back. fromJson accepts the keys in any order and ignores any others. It
 * constructs the response only once all four non-null strings are in hand. toJson writes them back
 * in declaration order.
 */
package com.altenex.app.data.remote.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull

class OAuthConfigResponseJsonAdapter(moshi: Moshi) : JsonAdapter<OAuthConfigResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("client_id", "authorize_url", "redirect_uri",
      "scope")

  /**
   * Despite its name, this String adapter handles all four fields, since each is a non-null
   * String.
   */
  private val clientIdAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "clientId")

  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("OAuthConfigResponse").append(')') }

  override fun fromJson(reader: JsonReader): OAuthConfigResponse {
    var clientId: String? = null
    var authorizeUrl: String? = null
    var redirectUri: String? = null
    var scope: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        // Each branch rejects a JSON null right away with the Kotlin and JSON names; a repeated
        // key keeps its last value.
        0 -> clientId = clientIdAdapter.fromJson(reader) ?: throw unexpectedNull("clientId",
                "client_id", reader)
        1 -> authorizeUrl = clientIdAdapter.fromJson(reader) ?: throw unexpectedNull("authorizeUrl",
                "authorize_url", reader)

        2 -> redirectUri = clientIdAdapter.fromJson(reader) ?: throw unexpectedNull("redirectUri",
                "redirect_uri", reader)

        3 -> scope = clientIdAdapter.fromJson(reader) ?: throw unexpectedNull("scope", "scope",
                reader)

      }
    }
    reader.endObject()
    // A key absent from the object throws missingProperty here, after the whole object has been
    // consumed. For example, a body lacking scope fails naming scope as both property and key.
    return OAuthConfigResponse(
        clientId = clientId ?: throw missingProperty("clientId", "client_id", reader),
        authorizeUrl = authorizeUrl ?: throw missingProperty("authorizeUrl", "authorize_url",
                reader),
        redirectUri = redirectUri ?: throw missingProperty("redirectUri", "redirect_uri", reader),
        scope = scope ?: throw missingProperty("scope", "scope", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: OAuthConfigResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in " +
          ".nullSafe() to write nullable values.")
    }
    // With no optional fields, toJson emits all four keys every time.
    writer.beginObject()
    writer.name("client_id")
    clientIdAdapter.toJson(writer, value_.clientId)
    writer.name("authorize_url")
    clientIdAdapter.toJson(writer, value_.authorizeUrl)
    writer.name("redirect_uri")
    clientIdAdapter.toJson(writer, value_.redirectUri)
    writer.name("scope")
    clientIdAdapter.toJson(writer, value_.scope)
    writer.endObject()
  }
}
