/*
 * Holds one randomly chosen unwatched video tutorial in Compose state for display. presentIfNeeded
 * picks only on its first call, and advance picks again, never repeating an id this object already
 * showed.
 */
package com.calbevex.iplan.feature.guide

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.random.Random

object StartupVideoTutorials {
    var current: VideoTutorial? by mutableStateOf(null)
        private set

    private var shownIds by mutableStateOf(emptySet<String>())
    private var hasEvaluated = false

    fun presentIfNeeded(progress: VideoTutorialProgress) {
        if (hasEvaluated) return
        hasEvaluated = true
        advance(progress)
    }

    fun candidates(progress: VideoTutorialProgress): List<VideoTutorial> {
        return progress.unwatched.filterNot { it.id in shownIds }
    }

    fun advance(progress: VideoTutorialProgress) {
        // Once every candidate has been shown, next is null and current clears.
        val next = candidates(progress).randomOrNull(Random)
        if (next != null) shownIds = shownIds + next.id
        current = next
    }

    fun dismiss() {
        current = null
    }
}
