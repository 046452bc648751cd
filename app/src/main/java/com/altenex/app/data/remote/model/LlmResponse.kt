/*
 * Holds a decoded reply: an optional id, choices that default to empty, and a nullable usage.
 */
package com.altenex.app.data.remote.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LlmResponse(
    @Json(name = "id")      val id: String? = null,
    @Json(name = "choices") val choices: List<LlmChoice> = emptyList(),
    @Json(name = "usage")   val usage: LlmUsage?,
)
