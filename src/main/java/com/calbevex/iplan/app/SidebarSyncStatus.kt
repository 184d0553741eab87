/*
 * Builds three sidebar status rows for cloud sync, resource sync and the local resource service.
 * SidebarSyncStatus reads the store's cloud state and works out whether the signed-in user owns
 * the current space. That flag feeds cloudStatus and resourceStatus, which each return the first
 * matching case of an ordered when. A one-second ticker makes the rows recompose, so the relative
 * last-sync text stays current. SyncStatusRow draws a coloured dot and a "title: text" label, and
 * becomes a button only when given a click handler.
 */
package com.calbevex.iplan.app

import android.content.res.Resources
import android.text.format.DateFormat
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.calbevex.iplan.R
import com.calbevex.iplan.data.CloudState
import com.calbevex.iplan.data.LocalDataStore
import com.calbevex.iplan.data.LocalNetworkPermission
import com.calbevex.iplan.ui.theme.IPlanColors
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay

private val StatusRowPadding = 4.dp
private val StatusIndicatorSpacing = 6.dp

/** Compact sync summary for navigation surfaces. */
@Composable
fun SidebarSyncStatus(store: LocalDataStore, onCloudClick: () -> Unit) {
    val cloud = store.cloudState
    // With no signed-in user, nothing is emitted, so all three rows disappear together.
    val user = cloud.user ?: return

    val resources = LocalResources.current
    // produceState's loop runs in a coroutine tied to this composition and is cancelled when it
    // leaves. Each tick changes now, which recomposes the rows and re-runs lastSyncText.
    val now by produceState(Instant.now()) {
        while (true) {
            delay(1_000)
            value = Instant.now()
        }
    }

    // The space counts as active only if the user owns it and no merge or verification is
    // outstanding. Both status functions and the service row depend on this flag.
    val activeSpace = cloud.space.owner == user.userId &&
        !cloud.pending_merge &&
        !cloud.needs_verification
    val images = cloud.images
    // The service is shown as running only when all five conditions hold. A missing port alone is
    // enough to show it as stopped.
    val serviceActive = activeSpace &&
        cloud.sync_membership_active &&
        store.imageLanAllowed &&
        images.port != null &&
        store.imageDiscoveryReady
    // The permission is refreshed whatever the result, so a denial is reflected too. A sync is
    // requested only when the permission was granted.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        store.refreshImagePermission()
        if (granted) store.accountAction { it.requestSync() }
    }
    // The service row becomes clickable only when the permission is the one thing blocking an
    // active, member space. Otherwise the handler is null and the row is plain text.
    val requestLocalNetwork = if (
        activeSpace && cloud.sync_membership_active && !store.imageLanAllowed
    ) {
        { permissionLauncher.launch(LocalNetworkPermission) }
    } else {
        null
    }

    SyncStatusRow(
        title = resources.getString(R.string.drawer_cloud_sync),
        status = cloudStatus(resources, cloud, store.cloudOnline, activeSpace, now),
        onClick = onCloudClick,
    )
    SyncStatusRow(
        title = resources.getString(R.string.drawer_resource_sync),
        status = resourceStatus(resources, cloud, activeSpace),
    )
    SyncStatusRow(
        title = resources.getString(R.string.drawer_resource_service),
        status = SyncStatus(
            text = resources.getString(
                if (serviceActive) R.string.drawer_service_running
                else R.string.drawer_service_stopped
            ),
            indicator = if (serviceActive) SyncIndicator.Complete else SyncIndicator.Inactive,
        ),
        onClick = requestLocalNetwork,
    )
}

@Composable
private fun SyncStatusRow(
    title: String,
    status: SyncStatus,
    onClick: (() -> Unit)? = null,
) {
    // The clickable is applied before the padding, so the vertical padding is also part of the
    // touch area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick == null) Modifier else Modifier.clickable(role = Role.Button, onClick = onClick))
            .padding(vertical = StatusRowPadding),
        horizontalArrangement = Arrangement.spacedBy(StatusIndicatorSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "●",
            color = status.indicator.color,
            style = MaterialTheme.typography.labelSmall,
        )
        Text(
            text = "$title: ${status.text}",
            color = IPlanColors.secondary,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Earlier branches hide later ones. For example, a busy sync with conflicts shows as running, and
 * conflicts still show while offline, because the offline check comes after them.
 */
private fun cloudStatus(
    resources: Resources,
    cloud: CloudState,
    online: Boolean,
    activeSpace: Boolean,
    now: Instant,
): SyncStatus = when {
    cloud.busy -> SyncStatus(
        resources.getString(R.string.drawer_sync_running),
        SyncIndicator.Working,
    )
    cloud.sync_upgrade_required -> SyncStatus(
        resources.getString(R.string.todo_sync_upgrade),
        SyncIndicator.Failed,
    )
    cloud.conflicts.isNotEmpty() -> SyncStatus(
        resources.getString(
            R.string.drawer_sync_conflicts,
            cloud.conflicts.size,
        ),
        SyncIndicator.Attention,
    )
    !online -> SyncStatus(
        resources.getString(R.string.drawer_sync_offline),
        SyncIndicator.Inactive,
    )
    cloud.sync_failed -> SyncStatus(
        resources.getString(R.string.drawer_sync_failed),
        SyncIndicator.Failed,
    )
    cloud.rejected_count > 0 -> SyncStatus(
        resources.getString(R.string.todo_sync_rejected),
        SyncIndicator.Attention,
    )
    !cloud.sync_membership_active -> SyncStatus(
        resources.getString(R.string.membership_sync_required),
        SyncIndicator.Inactive,
    )
    !activeSpace -> SyncStatus(
        resources.getString(R.string.todo_sync_other_account),
        SyncIndicator.Inactive,
    )
    cloud.pending_count > 0 -> SyncStatus(
        resources.getString(
            R.string.drawer_sync_pending,
            cloud.pending_count,
        ),
        SyncIndicator.Attention,
    )
    // In the else branch, last_success_at is treated as seconds since the epoch and multiplied
    // into milliseconds. For example, 1.5 becomes 1500 ms, and any fraction below a millisecond is
    // dropped by toLong.
    cloud.last_success_at == null -> SyncStatus(
        resources.getString(R.string.drawer_sync_never),
        SyncIndicator.Inactive,
    )
    else -> SyncStatus(
        text = lastSyncText(
            resources,
            Instant.ofEpochMilli((cloud.last_success_at * 1_000).toLong()),
            now,
        ),
        indicator = SyncIndicator.Complete,
    )
}

private fun lastSyncText(resources: Resources, last: Instant, now: Instant): String {
    // A last time later than now, for example from clock skew, is clamped to 0 seconds. As a
    // worked case, 125 seconds falls past the first check and shows as 2 minutes.
    val elapsed = Duration.between(last, now).seconds.coerceAtLeast(0)
    if (elapsed < 60) {
        return resources.getString(R.string.drawer_sync_seconds, elapsed)
    }
    if (elapsed < 3_600) {
        return resources.getString(R.string.drawer_sync_minutes, elapsed / 60)
    }

    // Today and yesterday are judged as calendar dates in the device's zone, not as 24-hour spans.
    // So a sync made 2 hours ago just before midnight reads as yesterday.
    val zone = ZoneId.systemDefault()
    val locale = resources.configuration.locales[0]
    val today = now.atZone(zone).toLocalDate()
    val lastSynced = last.atZone(zone)
    val time = lastSynced.format(DateTimeFormatter.ofPattern("HH:mm", locale))
    val date = lastSynced.toLocalDate()
    if (date == today) {
        return resources.getString(R.string.drawer_sync_at, time)
    }
    if (date == today.minusDays(1)) {
        return resources.getString(R.string.drawer_sync_yesterday, time)
    }
    // The year is left out of the skeleton when it matches the current year.
    // getBestDateTimePattern then orders the month and day to suit the locale.
    val skeleton = if (date.year == today.year) "MMMMd" else "yMMMMd"
    val pattern = DateFormat.getBestDateTimePattern(locale, skeleton)
    return resources.getString(
        R.string.drawer_sync_date,
        date.format(
            DateTimeFormatter.ofPattern(pattern, locale)
        ),
    )
}

/**
 * Membership is checked first, so a lapsed membership hides any download or upload in progress.
 * Downloading takes priority over serving.
 */
private fun resourceStatus(
    resources: Resources,
    cloud: CloudState,
    activeSpace: Boolean,
): SyncStatus {
    val images = cloud.images
    return when {
        !cloud.sync_membership_active -> SyncStatus(
            resources.getString(R.string.membership_sync_required),
            SyncIndicator.Inactive,
        )
        images.downloading -> SyncStatus(
            resources.getString(
                R.string.drawer_resource_progress,
                images.download_completed,
                images.download_total,
                images.download_percent,
            ),
            SyncIndicator.Working,
        )
        images.serving -> SyncStatus(
            resources.getString(
                R.string.drawer_resource_upload_progress,
                images.upload_percent,
            ),
            SyncIndicator.Working,
        )
        // A failed check always counts as a failure. A failure without a completed check counts
        // only in the active space.
        images.check_failed || (activeSpace && images.failed && !images.checked) -> SyncStatus(
            resources.getString(R.string.drawer_sync_failed),
            SyncIndicator.Failed,
        )
        images.pending > 0 -> SyncStatus(
            resources.getString(R.string.drawer_resource_pending, images.pending),
            SyncIndicator.Attention,
        )
        // Pending items are reported before this point, so "checking" appears only when nothing is
        // pending. It shows while a cloud sync runs or while the active space has not been checked
        // yet.
        cloud.busy || (activeSpace && !images.checked) -> SyncStatus(
            resources.getString(R.string.drawer_resource_checking),
            SyncIndicator.Working,
        )
        else -> SyncStatus(
            resources.getString(R.string.drawer_resource_done),
            SyncIndicator.Complete,
        )
    }
}
