package com.altenex.app.data.remote.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Frappe response holding an untyped, possibly null payload under the "message" key.
 */
@JsonClass(generateAdapter = true)
data class FrappeMessageResponse(
    @Json(name = "message") val message: Any?
)
