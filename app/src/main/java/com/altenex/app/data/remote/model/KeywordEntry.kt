/*
 * Holds one keyword pairing: a real word, its code word and a category, all required strings.
 */
package com.altenex.app.data.remote.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KeywordEntry(
    @Json(name = "real_word") val realWord: String,
    @Json(name = "code_word") val codeword: String,
    @Json(name = "category") val category: String,
)
