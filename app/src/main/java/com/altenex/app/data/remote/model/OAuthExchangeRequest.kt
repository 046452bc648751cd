/*
 * Body of an OAuth code exchange: the authorization code, code verifier and device id are
 * required, while the device model may be null.
 */
package com.altenex.app.data.remote.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class OAuthExchangeRequest(
    @param:Json(name = "code") val code: String,
    @param:Json(name = "code_verifier") val codeVerifier: String,
    @param:Json(name = "device_id") val deviceId: String,
    @param:Json(name = "device_model") val deviceModel: String?,
)
