/*
 * Token counts of the prompt and the completion, mapped from the snake_case JSON keys
 * prompt_tokens and completion_tokens.
 */
package com.altenex.app.data.remote.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LlmUsage(
    @param:Json(name = "prompt_tokens") val promptTokens: Int,
    @param:Json(name = "completion_tokens") val completionTokens: Int,
)
