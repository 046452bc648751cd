/*
 * OAuth client settings parsed from JSON: client id, authorize URL, redirect URI and scope, each a
 * required non-null string under its snake_case key.
 */
package com.altenex.app.data.remote.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class OAuthConfigResponse(
    @param:Json(name = "client_id") val clientId: String,
    @param:Json(name = "authorize_url") val authorizeUrl: String,
    @param:Json(name = "redirect_uri") val redirectUri: String,
    @param:Json(name = "scope") val scope: String,
)
