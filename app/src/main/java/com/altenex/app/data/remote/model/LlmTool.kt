/*
 * Describes a tool offered to the model; type is "function" unless another value is given.
 */
package com.altenex.app.data.remote.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LlmTool(
    @Json(name = "type")     val type: String    = "function",
    @Json(name = "function") val function: LlmFunction,
)
