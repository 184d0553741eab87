/*
 * Shows the account page: signed-out users get the inline email code form, and signed-in users get
 * account rows, guest data choices, a debug space picker and the logout, merge and sync dialogs.
 * Everything is read from the data store's cloudState on each recomposition. Every change goes
 * through store.accountAction, and the logout, merge, guest-data and space calls also pass true.
 * Saved boolean flags decide which dialog or sheet is open. Each overlay also checks signedIn or
 * pending_merge, so it hides itself once that state no longer holds.
 */
package com.calbevex.iplan.feature.account

import android.content.pm.ApplicationInfo
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.calbevex.iplan.app.PageId
import com.calbevex.iplan.data.CloudMembership
import com.calbevex.iplan.data.CloudSpace
import com.calbevex.iplan.data.CloudState
import com.calbevex.iplan.data.LocalDataStore
import com.calbevex.iplan.data.LocalDataStoreOwner
import com.calbevex.iplan.data.localDateTime
import com.calbevex.iplan.feature.PageScaffold
import com.calbevex.iplan.feature.ScreenActions
import com.calbevex.iplan.ui.components.AppIcon
import com.calbevex.iplan.ui.components.ButtonAction
import com.calbevex.iplan.ui.components.InlineNotice
import com.calbevex.iplan.ui.components.ItemDivider
import com.calbevex.iplan.ui.components.IPlanBottomSheet
import com.calbevex.iplan.ui.components.SectionTitle
import com.calbevex.iplan.ui.components.SuperItemGroup
import com.calbevex.iplan.ui.components.SuperItemRow
import com.calbevex.iplan.ui.components.SuperItemType
import com.calbevex.iplan.ui.theme.IPlanColors
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.format.FormatStyle

/**
 * Used both as the two inset arguments to PageScaffold and as the logout button's padding.
 */
private val AccountInset = 16.dp
private val LogoutHeight = 48.dp
private val LogoutCornerRadius = 12.dp

@Composable
fun AccountScreen(actions: ScreenActions) {
    val store = LocalDataStoreOwner.current
    val state = store.cloudState
    val signedIn = state.user != null
    // False while an account call is running or a guest merge is still pending. It gates the
    // refresh action, the sync row and the space row. The logout button checks only accountBusy,
    // so logout stays possible during a pending merge.
    val actionsEnabled = !store.accountBusy && !state.pending_merge
    val debuggableContext = LocalContext.current
    // The infix `and` binds tighter than `!=`, so the flags are masked first and then compared
    // with zero. This is true only for debuggable builds, which alone show the Debug section and
    // the space picker.
    val isDebuggable = debuggableContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    // These flags are saved state, so an open dialog or sheet survives configuration changes such
    // as rotation.
    var confirmLogout by rememberSaveable { mutableStateOf(false) }
    var confirmMerge by rememberSaveable { mutableStateOf(false) }
    var syncDetails by rememberSaveable { mutableStateOf(false) }
    var chooseSpace by rememberSaveable { mutableStateOf(false) }

    // The top bar gets a refresh action only when signed in. Otherwise an empty list is passed, so
    // no action is shown.
    val refreshActions = if (signedIn) listOf(
        ButtonAction("刷新", AppIcon.Refresh, actionsEnabled) {
            store.accountAction { it.refreshAccountMembership() }
        },
    ) else emptyList()

    PageScaffold(
        PageId.Account.title,
        actions.back,
        refreshActions,
        !signedIn,
        AccountInset,
        AccountInset,
        true,
        {
            // The bottom slot holds the logout button only when signed in. Pressing it just opens
            // the confirmation dialog below.
            if (signedIn) {
                Button(
                    onClick = { confirmLogout = true },
                    enabled = !store.accountBusy,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(AccountInset)
                        .heightIn(min = LogoutHeight),
                    shape = RoundedCornerShape(LogoutCornerRadius),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = IPlanColors.red,
                        contentColor = Color.White,
                    ),
                ) { Text("退出登录") }
            }
        },
    ) {
        // Conflicts take the user to the Conflicts page unless an app upgrade is required. In
        // every other case, including conflicts plus an upgrade requirement, the details dialog
        // opens and a sync is requested. For example, with 2 conflicts and no upgrade requirement,
        // the user is navigated to Conflicts and no sync is requested.
        fun onSyncClick() {
            if (state.conflicts.isNotEmpty() && !state.sync_upgrade_required) {
                actions.openPage(PageId.Conflicts)
            } else {
                syncDetails = true
                store.accountAction { it.requestSyncFromAccount() }
            }
        }

        // Checked before signedIn, so the notice also appears above the signed-out form.
        if (state.needs_verification) {
            InlineNotice("登录需要重新验证；已有本地数据和待同步记录仍保留。")
        }

        if (signedIn) {
            AccountInformation(state, actionsEnabled, ::onSyncClick)
            // While a merge is pending, actionsEnabled is false, so the user must settle the guest
            // data before syncing, refreshing or switching spaces.
            if (state.pending_merge) {
                GuestDataChoices(store) { confirmMerge = true }
            }
            if (isDebuggable) {
                SectionTitle("Debug")
                SuperItemGroup {
                    SuperItemRow(
                        "数据空间",
                        SuperItemType.RightTextWithArrow(
                            state.space.displayName(),
                            maxLines = 2,
                            onClick = { chooseSpace = true },
                        ),
                        enabled = actionsEnabled,
                    )
                    ItemDivider()
                    SuperItemRow(
                        "待上传",
                        SuperItemType.RightText(state.pending_count.toString()),
                    )
                }
            }
        } else {
            EmailCodeForm(inline = true)
        }
    }

    // Requiring signedIn here means the details dialog disappears after logout, even if its saved
    // flag is still true.
    if (signedIn && syncDetails) {
        AccountSyncDetails(store) { syncDetails = false }
    }

    // The flag is cleared before the call starts, so the sheet closes as soon as a space is
    // picked.
    if (signedIn && isDebuggable && chooseSpace) {
        AccountSpacePicker(
            state = state,
            onDismiss = { chooseSpace = false },
            onSelect = { space ->
                chooseSpace = false
                store.accountAction(true) { it.selectCloudSpace(space) }
            },
        )
    }

    // On confirm, the flag is cleared before logoutAccount runs, so the dialog closes at once
    // while the store does its work.
    if (signedIn && confirmLogout) {
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            title = { Text("退出登录？") },
            text = { Text("本机仍保留本地数据和待同步记录；同步时会再次要求验证邮箱。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmLogout = false
                        store.accountAction(true) { it.logoutAccount() }
                    }
                ) { Text("退出") }
            },
            dismissButton = {
                TextButton(onClick = { confirmLogout = false }) { Text("取消") }
            },
        )
    }

    // Reached only from GuestDataChoices when guest_conflicts is above zero. The text shows the
    // current conflict count, and confirming calls completeLoginAndSync.
    if (state.pending_merge && confirmMerge) {
        AlertDialog(
            onDismissRequest = { confirmMerge = false },
            title = { Text("合并游客数据？") },
            text = { Text("${state.guest_conflicts} 条内容与账号数据冲突。可保留账号版本，游客原件仍留在游客空间。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmMerge = false
                        store.accountAction(true) { it.completeLoginAndSync() }
                    }
                ) { Text("保留账号版本合并") }
            },
            dismissButton = {
                TextButton(
                    onClick = { confirmMerge = false },
                ) { Text("取消") }
            },
        )
    }
}

@Composable
private fun AccountInformation(state: CloudState, enabled: Boolean, onSyncClick: () -> Unit) {
    // The first match wins: an upgrade requirement beats conflicts, which beat the plain status.
    // With an upgrade required and 3 conflicts, the upgrade message is shown.
    val syncSubtitle = when {
        state.sync_upgrade_required -> "此数据需要更新应用后同步"
        state.conflicts.isNotEmpty() -> "${state.conflicts.size} 项冲突待处理"
        else -> state.status
    }
    // Falls back to the placeholder when there is no success time.
    val lastSync = state.last_success_at?.let {
        // Formatted in the device locale with a medium date and a short time.
        it.localDateTime().format(
            DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
        )
    } ?: "尚未同步"
    SuperItemGroup {
        // Shows a blank email instead of failing when user is null.
        SuperItemRow(
            "邮箱账号",
            SuperItemType.RightText(state.user?.email.orEmpty(), maxLines = 3),
        )
        ItemDivider()
        SuperItemRow(
            "会员状态",
            SuperItemType.RightText(accountStatusText(state.membership), maxLines = 2),
        )
        ItemDivider()
        // Uses the error color exactly in the two cases where syncSubtitle is the upgrade or
        // conflict message.
        val syncColor = if (!state.sync_upgrade_required && state.conflicts.isEmpty()) {
            IPlanColors.secondary
        } else {
            MaterialTheme.colorScheme.error
        }
        SuperItemRow(
            "数据同步",
            SuperItemType.RightTextWithArrow(syncSubtitle, syncColor, 3, onSyncClick),
            enabled = enabled,
        )
        ItemDivider()
        SuperItemRow(
            "最近同步时间",
            SuperItemType.RightText(lastSync, maxLines = 2),
        )
    }
}

@Composable
private fun GuestDataChoices(store: LocalDataStore, onConflicts: () -> Unit) {
    val state = store.cloudState
    SectionTitle("游客数据")
    Text("是否将当前游客数据归入 ${state.user?.email.orEmpty()}？不归入时，游客内容仍保留在独立空间。")
    // With one or more guest conflicts, this opens the merge dialog through onConflicts. With
    // zero, it calls completeLoginKeepingGuestData directly, with no dialog.
    Button(
        enabled = !store.accountBusy,
        onClick = {
            if (state.guest_conflicts > 0) {
                onConflicts()
            } else {
                store.accountAction(true) { it.completeLoginKeepingGuestData() }
            }
        },
    ) { Text("归入账号品类并同步") }
    // Leaves the guest data in its own space, disabled only while an account call is busy.
    TextButton(
        enabled = !store.accountBusy,
        onClick = {
            store.accountAction(true) { it.completeLoginKeepingGuestSeparate() }
        }
    ) { Text("暂时保持独立") }
}

@Composable
private fun AccountSyncDetails(store: LocalDataStore, onDismiss: () -> Unit) {
    // Reads cloudState from the store, not from a passed snapshot, so the status and counts update
    // while the dialog is open.
    val state = store.cloudState
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("同步详情") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    if (state.sync_upgrade_required) "此数据需要更新应用后同步" else state.status
                )
                Text("编辑后自动同步；登录、回到前台和网络恢复时检查更新。点按状态可立即同步。")
                // The deferred and rejected lines appear only when their counts are positive, so a
                // clean sync shows neither.
                if (state.deferred_count > 0) {
                    Text("等待关联：${state.deferred_count}")
                }
                if (state.rejected_count > 0) {
                    Text("被拒绝的记录：${state.rejected_count}")
                }
                ImageSyncStatus(store)
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("完成") }
        },
    )
}

@Composable
private fun AccountSpacePicker(
    state: CloudState,
    onDismiss: () -> Unit,
    onSelect: (CloudSpace) -> Unit,
) {
    IPlanBottomSheet(
        title = "数据空间",
        onDismiss = onDismiss,
    ) {
        Text("本机空间不触发同步。账号空间需登录对应账号后打开，数据不会自动合并。")
        SuperItemGroup(
            Modifier.verticalScroll(rememberScrollState()),
        ) {
            // A divider goes before every row except the first, so dividers sit only between rows.
            state.spaces.forEachIndexed { index, space ->
                if (index > 0) ItemDivider()
                val selected = space.id == state.space.id
                // Only spaces owned by the verified signed-in user count as signed in
                val available = space.owner != null &&
                    space.owner == state.user?.userId && !state.needs_verification
                // The selected row shows a check mark, and tapping it only dismisses the sheet.
                // Other rows pass their space to onSelect. The label comes from available, not
                // from selection.
                SuperItemRow(
                    space.displayName(),
                    SuperItemType.RightTextWithArrow(
                        if (available) "已登录" else "离线",
                        onClick = if (selected) onDismiss else {{ onSelect(space) }},
                    ),
                    leading = if (selected) { { Text("✓") } } else null,
                )
            }
        }
    }
}

/**
 * A blank or whitespace-only label falls back to the local-space name.
 */
private fun CloudSpace.displayName(): String = label.ifBlank { "本机空间" }

/**
 * Parses an ISO timestamp with an offset, moves it to the system zone and keeps only the date. A
 * late-evening time at a +08:00 offset can therefore show the previous day in a zone behind UTC.
 * Text that fails to parse is returned unchanged.
 */
private fun formatMembershipDate(timestamp: String): String = try {
    OffsetDateTime.parse(timestamp)
        .atZoneSameInstant(ZoneId.systemDefault())
        .toLocalDate()
        .format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
} catch (e: DateTimeParseException) {
    timestamp
}

/**
 * Order matters: null means still loading, and inactive shows Free even for a lifetime type.
 * Lifetime wins over an expiry, an expiry date is formatted, and an active membership with neither
 * shows plain Pro.
 */
fun accountStatusText(membership: CloudMembership?): String = when {
    membership == null -> "正在确认会员状态"
    !membership.active -> "Free"
    membership.type == "lifetime" -> "Pro · 永久"
    membership.expiresAt != null -> "Pro · 于 ${formatMembershipDate(membership.expiresAt)} 到期"
    else -> "Pro"
}
