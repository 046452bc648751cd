/*
 * Holds a device token and ntfy topic, both required, plus an optional frappe user and full name
 * that default to null.
 */
package com.altenex.app.data.remote.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EnrollResponse(
    @Json(name = "device_token") val deviceToken: String,
    @Json(name = "ntfy_topic") val ntfyTopic: String,
    @Json(name = "frappe_user") val frappeUser: String? = null,
    @Json(name = "frappe_full_name") val frappeFullName: String? = null,
)
