/*
 * Shows the Android in-app update prompt, driven entirely by an AndroidUpdateController. When the
 * controller exposes a visible download, a progress/install dialog is shown; otherwise a pending
 * candidate release is offered with download and later buttons. The download dialog reads
 * controller.downloadState on each composition and maps each state to a message and a set of
 * buttons, which call back into startDownload, install or dismissDownload. Nothing is drawn when
 * there is neither a visible download nor a candidate.
 */
package com.calbevex.iplan.feature.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calbevex.iplan.R

@Composable
fun AndroidUpdateDialog(controller: AndroidUpdateController) {
    val download = controller.visibleDownload
    // The download check comes first so an active or finished download replaces the offer, and the
    // early return keeps both dialogs from showing at once.
    if (download != null) {
        AndroidUpdateDownloadDialog(controller, download)
        return
    }

    // With no candidate this composes nothing, so the dialog disappears as soon as the controller
    // clears it.
    val candidate = controller.candidate ?: return
    AlertDialog(
        onDismissRequest = controller::dismissCandidate,
        confirmButton = {
            TextButton(onClick = { controller.startDownload(candidate) }) {
                Text(stringResource(R.string.android_update_download))
            }
        },
        dismissButton = {
            TextButton(onClick = controller::dismissCandidate) {
                Text(stringResource(R.string.android_update_later))
            }
        },
        title = { Text(stringResource(R.string.android_update_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    text = stringResource(R.string.android_update_version, candidate.versionName),
                    style = MaterialTheme.typography.titleSmall,
                )
                // Release notes appear only when they are non-null and not blank, and their height
                // is capped at 224dp with their own scroll so long notes stay inside the dialog.
                candidate.releaseNotes?.takeIf(String::isNotBlank)?.let { notes ->
                    Text(
                        text = notes,
                        modifier = Modifier
                            .heightIn(max = 224.dp)
                            .verticalScroll(rememberScrollState()),
                    )
                }
            }
        },
    )
}

@Composable
private fun AndroidUpdateDownloadDialog(
    controller: AndroidUpdateController,
    release: LatestAndroidRelease,
) {
    val context = LocalContext.current
    val state = controller.downloadState
    AlertDialog(
        onDismissRequest = controller::dismissDownload,
        confirmButton = {
            when (state) {
                DownloadUpdateState.Ready -> {
                    TextButton(onClick = { controller.install(context) }) {
                        Text(stringResource(R.string.android_update_install))
                    }
                }
                DownloadUpdateState.Failed,
                DownloadUpdateState.Invalid,
                -> {
                    TextButton(onClick = { controller.startDownload(release) }) {
                        Text(stringResource(R.string.android_update_download))
                    }
                }
                else -> Unit
            }
        },
        dismissButton = {
            TextButton(onClick = controller::dismissDownload) {
                Text(
                    stringResource(
                        if (state is DownloadUpdateState.Progress) {
                            R.string.android_update_download_background
                        } else {
                            R.string.android_update_later
                        },
                    ),
                )
            }
        },
        title = { Text(stringResource(R.string.android_update_version, release.versionName)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                when (state) {
                    is DownloadUpdateState.Progress -> {
                        // Bytes are turned into a fraction clamped to 0..1 and then a truncated
                        // percentage; for example, 512 of 2048 bytes gives 0.25 and shows 25, and
                        // 2047 of 2048 shows 99, not 100.
                        val progress = (state.bytesDownloaded.toFloat() / state.totalBytes)
                            .coerceIn(0f, 1f)
                        Text(
                            stringResource(
                                R.string.android_update_downloading,
                                (progress * 100f).toInt(),
                            ),
                        )
                        LinearProgressIndicator(
                            progress = { progress },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    DownloadUpdateState.Verifying -> {
                        Text(stringResource(R.string.android_update_verifying))
                    }
                    DownloadUpdateState.Ready -> {
                        // The checks run in order: an install error wins, then a missing
                        // permission to request package installs, and only then the ready message.
                        val installMessage = when {
                            controller.installError -> R.string.android_update_install_failed
                            !context.packageManager.canRequestPackageInstalls() ->
                                R.string.android_update_install_permission
                            else -> R.string.android_update_install_ready
                        }
                        Text(stringResource(installMessage))
                    }
                    DownloadUpdateState.Failed -> {
                        Text(stringResource(R.string.android_update_download_failed))
                    }
                    DownloadUpdateState.Invalid -> {
                        Text(stringResource(R.string.android_update_invalid))
                    }
                }
            }
        },
    )
}
