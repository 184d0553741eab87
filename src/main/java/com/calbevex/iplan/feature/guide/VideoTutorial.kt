/*
 * Describes one video tutorial through Android resource ids: a raw video, a cover drawable, title
 * and detail strings, and tag string ids.
 */
package com.calbevex.iplan.feature.guide

import androidx.annotation.DrawableRes
import androidx.annotation.RawRes
import androidx.annotation.StringRes

data class VideoTutorial(
    val id: String,
    val contentVersion: Int,
    @RawRes val video: Int,
    @DrawableRes val cover: Int,
    @StringRes val title: Int,
    @StringRes val detail: Int,
    val tags: List<Int>
)
