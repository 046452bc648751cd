package com.altenex.app.data.remote.model

import C4.Json
import C4.JsonClass

/**
 * Both fields are required and non-null; arguments stays a plain string.
 */
@JsonClass(generateAdapter = true)
data class LlmToolCallFunction(
    @Json(name = "name")      val name: String,
    @Json(name = "arguments") val arguments: String,
)
