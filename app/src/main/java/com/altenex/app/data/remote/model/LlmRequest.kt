/*
 * Request body for a model call: messages plus optional tools, with tool_choice defaulting to null
 * and stream to false when not given.
 */
package com.altenex.app.data.remote.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LlmRequest(
    @param:Json(name = "messages") val messages: List<LlmMessage>,
    @param:Json(name = "tools") val tools: List<LlmTool>?,
    @param:Json(name = "tool_choice") val toolChoice: String? = null,
    @param:Json(name = "stream") val stream: Boolean = false
)
