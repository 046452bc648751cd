/*
 * Models one reply message: a required role, plus content and tool calls, either of which may be
 * null.
 */
package com.altenex.app.data.remote.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LlmResponseMessage(
    @Json(name = "role")       val role: String,
    @Json(name = "content")    val content: String?,
    @Json(name = "tool_calls") val toolCalls: List<LlmToolCall>?,
)
