/*
 * One chat message. role is required, content may be any JSON value or null, and both tool fields
 * default to null when omitted.
 */
package com.altenex.app.data.remote.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LlmMessage(
    @param:Json(name = "role") val role: String,
    @param:Json(name = "content") val content: Any?,
    @param:Json(name = "tool_calls") val toolCalls: List<LlmToolCall>? = null,
    @param:Json(name = "tool_call_id") val toolCallId: String? = null
)
