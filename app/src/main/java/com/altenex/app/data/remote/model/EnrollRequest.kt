/*
 * Enrollment payload of four required strings, sent as api_key, api_secret, device_id and
 * device_model; EnrollRequestJsonAdapter reads and writes these keys.
 */
package com.altenex.app.data.remote.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EnrollRequest(
    @Json(name = "api_key") val apiKey: String,
    @Json(name = "api_secret") val apiSecret: String,
    @Json(name = "device_id") val deviceId: String,
    @Json(name = "device_model") val deviceModel: String,
)
