package com.altenex.app.data.remote.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

// ─── TTS ─────────────────────────────────────────────────────────────────────

/** Body of a text-to-speech request. */
@JsonClass(generateAdapter = true)
data class TtsRequest(
    @Json(name = "text") val text: String,
    @Json(name = "language") val language: String = "en",
    @Json(name = "voice_id") val voiceId: String? = null,
)
