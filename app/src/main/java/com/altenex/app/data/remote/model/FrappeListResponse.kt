/*
 * Holds a list of T read from the data key.
 */
package com.altenex.app.data.remote.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FrappeListResponse<T>(
    @Json(name = "data") val data: List<T>
)
