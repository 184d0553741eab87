/*
 * Tracks which tutorials were watched by storing each one's watched content version in private
 * SharedPreferences. The values are mirrored in Compose state, so readers recompose. status
 * compares the stored version with the tutorial's current one, and unwatched and the counts label
 * derive from it.
 */
package com.calbevex.iplan.feature.guide

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import com.calbevex.iplan.R

class VideoTutorialProgress(context: Context) {
    private val storage = context.applicationContext.getSharedPreferences("video-tutorial-progress", Context.MODE_PRIVATE)
    private var watchedVersions by mutableStateOf(
        storage.all.mapNotNull { (key, value) -> (value as? Int)?.let { key to it } }.toMap()
    )

    val unwatched: List<VideoTutorial> get() = videoTutorials.filter { status(it) != VideoTutorialStatus.Watched }

    /**
     * No entry gives Unread. A stored version below contentVersion gives Updated, for example 2
     * against 3. An equal or higher version gives Watched.
     */
    fun status(tutorial: VideoTutorial): VideoTutorialStatus = when (val version = watchedVersions[tutorial.id]) {
        null -> VideoTutorialStatus.Unread
        else -> if (version < tutorial.contentVersion) VideoTutorialStatus.Updated else VideoTutorialStatus.Watched
    }

    fun markWatched(tutorial: VideoTutorial) {
        if (status(tutorial) == VideoTutorialStatus.Watched) return
        storage.edit().putInt(tutorial.id, tutorial.contentVersion).apply()
        watchedVersions = watchedVersions + (tutorial.id to tutorial.contentVersion)
    }

    fun reset() {
        storage.edit().clear().apply()
        watchedVersions = emptyMap()
    }
}

@Composable
fun VideoTutorialProgress.countsLabel(): String {
    val unwatchedCount = unwatched.size
    // The watched count is the total minus the unwatched; for example, 5 tutorials with 2
    // unwatched pass 3 and 2.
    return stringResource(R.string.video_guide_counts, videoTutorials.size - unwatchedCount, unwatchedCount)
}
