package com.altenex.app.update

import com.squareup.moshi.Json

/** The backend's update manifest: the newest build and where its APK is. */
data class UpdateManifestDto(
    @Json(name = "version_code") val versionCode: Int,
    @Json(name = "version_name") val versionName: String,
    @Json(name = "apk_url") val apkUrl: String,
    @Json(name = "sha256") val sha256: String? = null,
)
