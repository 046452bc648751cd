/*
 * Maps EnrollRequest to and from a JSON object whose four string keys are all required. One String
 * adapter serves every field. fromJson collects values by key index and builds the request after
 * the closing brace, and toJson writes the keys in declaration order.
 */
package com.altenex.app.data.remote.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class EnrollRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<EnrollRequest>() {
    /**
     * Indices 0 to 3 follow this order and must stay aligned with the branches in fromJson.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("api_key", "api_secret", "device_id", "device_model")

    private val stringAdapter: JsonAdapter<String?> =
        moshi.adapter<String?>(String::class.java, emptySet(), "apiKey")

    override fun fromJson(reader: JsonReader): EnrollRequest? {
        var apiKey: String? = null
        var apiSecret: String? = null
        var deviceId: String? = null
        var deviceModel: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Trace for {"api_key":"k","api_secret":null}: index 0 stores k, then index 1 reads
            // null and throws unexpectedNull naming apiSecret and api_secret before any later key
            // is read.
            when (reader.selectName(options)) {
                0 -> {
                    apiKey = stringAdapter.fromJson(reader)
                    if (apiKey == null) {
                        throw Util.unexpectedNull("apiKey", "api_key", reader)
                    }
                }
                1 -> {
                    apiSecret = stringAdapter.fromJson(reader)
                    if (apiSecret == null) {
                        throw Util.unexpectedNull("apiSecret", "api_secret", reader)
                    }
                }
                2 -> {
                    deviceId = stringAdapter.fromJson(reader)
                    if (deviceId == null) {
                        throw Util.unexpectedNull("deviceId", "device_id", reader)
                    }
                }
                3 -> {
                    deviceModel = stringAdapter.fromJson(reader)
                    if (deviceModel == null) {
                        throw Util.unexpectedNull("deviceModel", "device_model", reader)
                    }
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // selectName leaves an unmatched name in place, so it is skipped before its
                    // value.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A key missing from the JSON leaves its local null; for example, an object with only
        // api_key, api_secret and device_id throws missingProperty for deviceModel.
        return EnrollRequest(
            apiKey = apiKey ?: throw Util.missingProperty("apiKey", "api_key", reader),
            apiSecret = apiSecret ?: throw Util.missingProperty("apiSecret", "api_secret", reader),
            deviceId = deviceId ?: throw Util.missingProperty("deviceId", "device_id", reader),
            deviceModel = deviceModel ?: throw Util.missingProperty("deviceModel", "device_model", reader)
        )
    }

    /**
     * Null input throws, and nothing is written for it, not even JSON null.
     */
    override fun toJson(writer: JsonWriter, value: EnrollRequest?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("api_key")
        stringAdapter.toJson(writer, value.apiKey)
        writer.name("api_secret")
        stringAdapter.toJson(writer, value.apiSecret)
        writer.name("device_id")
        stringAdapter.toJson(writer, value.deviceId)
        writer.name("device_model")
        stringAdapter.toJson(writer, value.deviceModel)
        writer.endObject()
    }

    /**
     * 35 is the exact length of the appended text.
     */
    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(EnrollRequest)")
    }
}
