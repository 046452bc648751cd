/*
 * One audit check as JSON. tier, check_name, status, description and severity are required
 * strings, and remediation may be null or absent; AuditCheckResultJsonAdapter maps these
 * snake_case keys.
 */
package com.altenex.app.data.remote.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AuditCheckResult(
    @Json(name = "tier") val tier: String,
    @Json(name = "check_name") val checkName: String,
    @Json(name = "status") val status: String,
    @Json(name = "description") val description: String,
    @Json(name = "remediation") val remediation: String?,
    @Json(name = "severity") val severity: String,
)
