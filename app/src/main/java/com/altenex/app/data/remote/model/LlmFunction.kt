/*
 * Describes a callable function by its name, its description and a free-form parameters map; all
 * three are non-null.
 */
package com.altenex.app.data.remote.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LlmFunction(
    @param:Json(name = "name") val name: String,
    @param:Json(name = "description") val description: String,
    @param:Json(name = "parameters") val parameters: Map<String, Any>
)
