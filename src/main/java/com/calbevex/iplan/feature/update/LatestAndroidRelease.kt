package com.calbevex.iplan.feature.update

import kotlinx.serialization.Serializable

/** The latest Android release as described by the update manifest. */
@Serializable
data class LatestAndroidRelease(
    val versionCode: Long,
    val versionName: String,
    val minSdk: Int,
    val downloadUrl: String,
    val sizeBytes: Long,
    val sha256: String,
    val releaseNotes: String? = null,
)
