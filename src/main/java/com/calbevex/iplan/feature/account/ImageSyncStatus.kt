/*
 * Shows the image-sync line on the account page, or a button to grant local network access.
 * Nothing renders without a signed-in user, during a pending merge or verification, or when the
 * space belongs to another user. The permission result refreshes the store's permission flag and
 * then, only if granted, asks the repository for a sync through accountAction. Otherwise a status
 * text is picked from cloud.images, the membership and the store's discovery flag.
 */
package com.calbevex.iplan.feature.account

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.calbevex.iplan.data.LocalDataStore
import com.calbevex.iplan.data.LocalNetworkPermission

internal val LanImageSyncOptInToggle: @Composable RowScope.() -> Unit = { Text("允许局域网图片同步") }

@Composable
internal fun ImageSyncStatus(store: LocalDataStore) {
    val cloud = store.cloudState
    val user = cloud.user ?: return
    if (cloud.pending_merge || cloud.needs_verification || cloud.space.owner != user.userId) return
    val images = cloud.images
    // The permission flag is refreshed whatever the answer, but a sync is requested only on a
    // grant.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        store.refreshImagePermission()
        if (granted) store.accountAction { repository -> repository.requestSync() }
    }
    // An active member without LAN access sees only the enable button and no status line.
    if (cloud.membership?.active == true && !store.imageLanAllowed) {
        TextButton(onClick = { permissionLauncher.launch(LocalNetworkPermission) }) {
            Text("开启局域网图片同步")
        }
        return
    }
    // The first matching branch wins, so downloading outranks serving and failure. For example,
    // failed with pending 3 shows the waiting-for-source text with 3, not the startup-failure
    // text.
    val status = if (cloud.membership?.active != true) {
        "需要有效的 Pro 权益"
    } else if (images.downloading) {
        "下载中 ${images.download_percent}% · 待同步 ${images.pending} 张"
    } else if (images.serving) {
        "正在供件 ${images.upload_percent}%"
    } else if (images.failed && images.pending > 0) {
        "等待可用来源 · 待同步 ${images.pending} 张"
    } else if (images.failed) {
        "局域网服务启动失败"
    } else if (images.pending > 0) {
        "待同步 ${images.pending} 张"
    } else if (images.port == null) {
        "正在准备局域网服务"
    } else if (!store.imageDiscoveryReady) {
        "正在发现局域网设备"
    } else {
        "当前图片已同步"
    }
    Text(
        "图片同步 · $status",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
    )
}
