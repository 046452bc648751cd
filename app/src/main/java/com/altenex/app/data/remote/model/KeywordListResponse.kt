/*
 * Holds a version number and the KeywordEntry items read from entries.
 */
package com.altenex.app.data.remote.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KeywordListResponse(
    @Json(name = "version") val version: Long,
    @Json(name = "entries") val entries: List<KeywordEntry>,
)
