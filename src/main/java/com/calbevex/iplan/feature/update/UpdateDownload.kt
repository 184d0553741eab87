package com.calbevex.iplan.feature.update

import kotlinx.serialization.Serializable

/** A download id plus the release it belongs to. */
@Serializable
internal data class UpdateDownload(val id: Long, val release: LatestAndroidRelease)
