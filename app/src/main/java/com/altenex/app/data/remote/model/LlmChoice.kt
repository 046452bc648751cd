/*
 * One choice in a model response: a required message plus an optional finish_reason.
 */
package com.altenex.app.data.remote.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LlmChoice(
    @param:Json(name = "message") val message: LlmResponseMessage,
    @param:Json(name = "finish_reason") val finishReason: String?
)
