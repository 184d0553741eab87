/*
 * Models an update download's states: in-progress byte counts, plus verifying, failed, ready and
 * invalid outcomes.
 */
package com.calbevex.iplan.feature.update

sealed interface DownloadUpdateState {
    data class Progress(
        val bytesDownloaded: Long,
        val totalBytes: Long,
    ) : DownloadUpdateState
    data object Verifying : DownloadUpdateState

    data object Failed : DownloadUpdateState

    data object Ready : DownloadUpdateState

    data object Invalid : DownloadUpdateState
}
