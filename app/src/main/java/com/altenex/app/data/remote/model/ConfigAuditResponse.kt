/*
 * Wraps the JSON results array, with each element decoded as an AuditCheckResult.
 */
package com.altenex.app.data.remote.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ConfigAuditResponse(
    @Json(name = "results") val results: List<AuditCheckResult>,
)
