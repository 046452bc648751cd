package com.altenex.app.data.remote.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Response of the OAuth exchange.
 *
 * frappe_user and frappe_full_name may be absent.
 */
@JsonClass(generateAdapter = true)
data class OAuthExchangeResponse(
    @Json(name = "device_token") val deviceToken: String,
    @Json(name = "ntfy_topic") val ntfyTopic: String,
    @Json(name = "frappe_user") val frappeUser: String? = null,
    @Json(name = "frappe_full_name") val frappeFullName: String? = null,
)
