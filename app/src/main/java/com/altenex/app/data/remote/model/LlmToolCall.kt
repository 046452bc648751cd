/*
 * One tool call from the model: an optional id, a required type, and its function payload.
 */
package com.altenex.app.data.remote.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LlmToolCall(
    @Json(name = "id")       val id: String? = null,
    @Json(name = "type")     val type: String,
    @Json(name = "function") val function: LlmToolCallFunction,
)
