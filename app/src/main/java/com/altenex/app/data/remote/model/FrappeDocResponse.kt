package com.altenex.app.data.remote.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Generic Frappe response envelope holding a payload of type [T] under the "data" key.
 */
@JsonClass(generateAdapter = true)
data class FrappeDocResponse<T>(
    @Json(name = "data") val data: T
)
