/*
 * Names the called function and carries its arguments as one raw string that is not parsed here.
 */
package com.altenex.app.data.remote.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LlmToolCallFunction(
    @Json(name = "name")      val name: String,
    @Json(name = "arguments") val arguments: String,
)
