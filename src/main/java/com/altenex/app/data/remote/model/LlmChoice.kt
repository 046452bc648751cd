package com.altenex.app.data.remote.model

import moshi.Json
import moshi.JsonClass

/**
 * "message" is required, but "finish_reason" may be absent or null.
 */
@JsonClass(generateAdapter = true)
data class LlmChoice(
    @param:Json(name = "message") val message: LlmResponseMessage,
    @param:Json(name = "finish_reason") val finishReason: String?
)
