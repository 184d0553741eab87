/*
 * Watch states of a tutorial, each paired with its display string resource.
 */
package com.calbevex.iplan.feature.guide

import androidx.annotation.StringRes
import com.calbevex.iplan.R

enum class VideoTutorialStatus(@param:StringRes val label: Int) {
    Unread(R.string.video_guide_unwatched),
    Updated(R.string.video_guide_updated),
    Watched(R.string.video_guide_watched)
}
