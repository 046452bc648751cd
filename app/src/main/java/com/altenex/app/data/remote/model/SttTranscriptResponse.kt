package com.altenex.app.data.remote.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Speech-to-text result. */
@JsonClass(generateAdapter = true)
data class SttTranscriptResponse(
    @Json(name = "text") val text: String,
)
