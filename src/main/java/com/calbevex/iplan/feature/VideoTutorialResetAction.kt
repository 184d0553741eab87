/*
 * Wraps a VideoTutorialProgress as a no-argument function, so calling it resets that progress.
 */
package com.calbevex.iplan.feature

import com.calbevex.iplan.feature.guide.VideoTutorialProgress

/** Reset action bound to [VideoTutorialProgress.reset]. */
internal class VideoTutorialResetAction(private val progress: VideoTutorialProgress) : () -> Unit {
    override fun invoke() = progress.reset()
}
