package com.calbevex.iplan.feature

import android.content.pm.ApplicationInfo
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.content.pm.PackageInfoCompat
import com.calbevex.iplan.R
import com.calbevex.iplan.app.AppPreferences
import com.calbevex.iplan.app.HomePage
import com.calbevex.iplan.app.PageId
import com.calbevex.iplan.data.CloudMembership
import com.calbevex.iplan.data.LocalDataStoreOwner
import com.calbevex.iplan.feature.guide.countsLabel
import com.calbevex.iplan.ui.components.AppIcon
import com.calbevex.iplan.ui.components.CommonTopBar
import com.calbevex.iplan.ui.components.IPlanIcon
import com.calbevex.iplan.ui.components.ItemDivider
import com.calbevex.iplan.ui.components.IPlanBottomSheet
import com.calbevex.iplan.ui.components.SuperItemGroup
import com.calbevex.iplan.ui.components.SuperItemRow
import com.calbevex.iplan.ui.components.SuperItemType
import com.calbevex.iplan.ui.components.PaperBackground
import com.calbevex.iplan.ui.components.pageWindowInsets
import com.calbevex.iplan.ui.theme.IPlanColors
import java.time.Instant
import kotlinx.coroutines.delay

/** 拖动排序图标 */
val dragSortIcon: @Composable () -> Unit = { IPlanIcon(AppIcon.Menu, "拖动排序", Modifier.size(16.dp), IPlanColors.secondary) }

/** "知道了"按钮标签 */
val gotItButtonLabel: @Composable RowScope.() -> Unit = { Text("知道了") }

private val SettingsInset = 16.dp
private val GroupGap = 16.dp
private val DragScrollEdge = 44.dp

/**
 * At 60 frames per second, one step per frame scrolls about 480 dp per second.
 */
private val DragScrollStep = 8.dp

@Composable
fun HomePageSettings(preferences: AppPreferences, onBack: () -> Unit) {
    val store = LocalDataStoreOwner.current
    val isPro = store.cloudState.membership?.active == true
    val layout = preferences.homeLayout
    // The plain maps are not state, so writing bounds into them does not trigger recomposition.
    val scrollState = rememberScrollState(); val rowBounds = remember { mutableMapOf<HomePage, Rect>() }; val groupBounds = remember { mutableMapOf<Boolean, Rect>() }; var scrollBounds by remember { mutableStateOf(Rect.Zero) }; var dragging by remember { mutableStateOf<HomePage?>(null) }; var dragY by remember { mutableFloatStateOf(0f) }; var target by remember { mutableStateOf<Pair<Boolean, Int>?>(null) }
    var minimumViolation by remember { mutableStateOf(false) }; var showProSheet by remember { mutableStateOf(false) }
    val density = LocalDensity.current
    // Drop position: the group under the drag point and how many of its other rows lie above it.
    fun updateTarget() {
        val page = dragging ?: return
        // Dragging outside both groups clears the target, so releasing there moves nothing.
        target = groupBounds.entries.firstOrNull { dragY in it.value.top..it.value.bottom }?.key?.let { toEnabled ->
            val pages = (if (toEnabled) layout.enabled else layout.disabled) - page
            // Counts only rows whose centre is above the pointer, leaving out the dragged row, so
            // the index matches the list after removal. Dragging A in [A, B, C] between B and C
            // gives (true, 1).
            toEnabled to pages.count { candidate -> val bounds = rowBounds[candidate]; bounds != null && bounds.center.y < dragY }
        }
    }
    // Auto-scrolls once per frame while a row is dragged near the top or bottom edge.
    LaunchedEffect(dragging, layout, isPro) {
        val edge = with(density) { DragScrollEdge.toPx() }; val step = with(density) { DragScrollStep.toPx() }
        // Re-reads dragging each pass and stops when the drag ends. Non-Pro drags never
        // auto-scroll.
        while (dragging != null && isPro) {
            // Waits one frame per pass, so the loop scrolls at most one step per frame instead of
            // spinning.
            withFrameNanos {}
            if (dragY < scrollBounds.top + edge) scrollState.scrollBy(-step)
            else if (dragY > scrollBounds.bottom - edge) scrollState.scrollBy(step)
            // Scrolling moves rows under a still pointer, so the target has to be recomputed.
            updateTarget()
        }
    }
    fun move(page: HomePage, toEnabled: Boolean, index: Int): Boolean {
        // Without Pro, every move, by drag or accessibility action, opens the sheet and changes
        // nothing.
        if (!isPro) { showProSheet = true; return false }
        // Refuses to disable the only enabled page and highlights the hint text instead. A
        // successful move clears the highlight.
        minimumViolation = !toEnabled && layout.enabled == listOf(page); if (minimumViolation) return false
        preferences.saveHomeLayout(layout.move(page, toEnabled, index))
        return true
    }
    PaperBackground(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().pageWindowInsets(), verticalArrangement = Arrangement.Top) {
            CommonTopBar(PageId.HomeSettings.title, onBack, showDivider = true)
            // Bounds are taken before verticalScroll, so they describe the visible viewport rather
            // than the full scrolled content.
            Column(Modifier.weight(1f).onGloballyPositioned { val p = it.positionInRoot(); scrollBounds = Rect(p.x, p.y, p.x + it.size.width, p.y + it.size.height) }.verticalScroll(scrollState).padding(SettingsInset), verticalArrangement = Arrangement.spacedBy(GroupGap)) {
                Text("长按拖动调整顺序，拖到另一组可启用或停用。至少启用一个功能页。", color = if (minimumViolation) MaterialTheme.colorScheme.error else IPlanColors.secondary, style = MaterialTheme.typography.bodyMedium)
                listOf(true to layout.enabled, false to layout.disabled).forEach { (toEnabled, pages) ->
                    Column(Modifier.onGloballyPositioned { groupBounds[toEnabled] = Rect(0f, it.positionInRoot().y, it.size.width.toFloat(), it.positionInRoot().y + it.size.height) }, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(if (toEnabled) "已启用" else "不启用", color = if (target?.first == toEnabled) IPlanColors.accent else IPlanColors.secondary, style = MaterialTheme.typography.bodyMedium)
                        SuperItemGroup {
                            // The placeholder gives an empty group a height, so it can still
                            // receive a drop.
                            if (pages.isEmpty()) SuperItemRow("拖到这里", SuperItemType.RightText())
                            pages.forEachIndexed { index, page ->
                                key(page) {
                                    if (index > 0) ItemDivider()
                                    // Draws the drop line before the row whose index, with the
                                    // dragged row left out, equals the target index.
                                    if (target == toEnabled to (pages - dragging).indexOf(page)) HorizontalDivider(color = IPlanColors.accent)
                                    SuperItemRow(page.title, SuperItemType.Custom { Text("≡") }, modifier = Modifier.alpha(if (dragging == page) .45f else 1f).onGloballyPositioned { rowBounds[page] = Rect(0f, it.positionInRoot().y, it.size.width.toFloat(), it.positionInRoot().y + it.size.height) }.semantics { customActions = buildList {
                                        // Appends the page at the end of the other group.
                                        add(CustomAccessibilityAction(if (toEnabled) "停用" else "启用") { move(page, !toEnabled, (if (toEnabled) layout.disabled else layout.enabled).size) })
                                        if (index > 0) add(CustomAccessibilityAction("上移") { move(page, toEnabled, index - 1) })
                                        if (index < pages.lastIndex) add(CustomAccessibilityAction("下移") { move(page, toEnabled, index + 1) })
                                    } }.pointerInput(page, layout, isPro) {
                                        // If the row has not been measured yet, the drag never
                                        // starts. The later drag callbacks then find no dragged
                                        // page and do nothing.
                                        detectDragGesturesAfterLongPress(onDragStart = {
                                            val bounds = rowBounds[page] ?: return@detectDragGesturesAfterLongPress
                                            dragging = page; dragY = bounds.center.y
                                            updateTarget()
                                        }, onDrag = { change, amount ->
                                            change.consume()
                                            dragY += amount.y
                                            updateTarget()
                                        }, onDragEnd = {
                                            target?.let { move(page, it.first, it.second) }
                                            dragging = null; target = null
                                        }, onDragCancel = { dragging = null; target = null })
                                    })
                                }
                            }
                            // A target index equal to the list size means the end of the group.
                            if (target == toEnabled to (pages - dragging).size) HorizontalDivider(color = IPlanColors.accent)
                        }
                    }
                }
            }
        }
    }
    if (showProSheet) IPlanBottomSheet("自定义首页功能页", { showProSheet = false }) {
        Text("Pro 会员可以调整首页功能页及排序。已保存的布局仍可继续使用。")
        TextButton({ showProSheet = false }, Modifier.align(Alignment.End)) { Text("知道了") }
    }
}

@Composable
private fun membershipStatus(membership: CloudMembership, foreground: Boolean): String {
    if (!membership.active) return stringResource(R.string.settings_membership_free)
    if (membership.type == "lifetime") return stringResource(R.string.settings_membership_pro, stringResource(R.string.settings_membership_lifetime))
    // A missing or unparseable expiry shows a bare "Pro" with no countdown.
    val expiresAt = remember(membership.expiresAt) { membership.expiresAt?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } } ?: return "Pro"
    // Keyed on foreground so that returning to the foreground re-reads the clock instead of
    // showing the stale value.
    var remainingMillis by remember(expiresAt, foreground) { mutableLongStateOf(expiresAt - System.currentTimeMillis()) }
    // Still marked active but already past expiry, so it is shown as free.
    if (remainingMillis <= 0L) return stringResource(R.string.settings_membership_free)
    val (unitMillis, pluralRes) = when {
        remainingMillis >= 86_400_000L -> 86_400_000L to R.plurals.settings_membership_days_left
        remainingMillis >= 3_600_000L -> 3_600_000L to R.plurals.settings_membership_hours_left
        remainingMillis >= 60_000L -> 60_000L to R.plurals.settings_membership_minutes_left
        else -> 0L to null
    }
    // Wakes up just after the shown count changes, only while the app is in the foreground.
    LaunchedEffect(expiresAt, foreground, remainingMillis) {
        // No timer runs in the background, so the value stays frozen until foreground changes.
        if (!foreground) return@LaunchedEffect
        // Sleeps until 1 ms after the shown count drops. With 90,000 ms left in minutes, it waits
        // 30,001 ms and wakes at 59,999 ms, now under a minute. Below a minute it waits out the
        // remainder, and the label falls to the free text.
        delay(if (unitMillis != 0L) remainingMillis % unitMillis + 1L else remainingMillis)
        remainingMillis = expiresAt - System.currentTimeMillis()
    }
    // Integer division floors the count, so 90 minutes left reads as 1 hour.
    val left = if (pluralRes == null) stringResource(R.string.settings_membership_under_minute) else { val count = (remainingMillis / unitMillis).toInt(); pluralStringResource(pluralRes, count, count) }
    return stringResource(R.string.settings_membership_pro, left)
}

@Composable
fun SettingsScreen(preferences: AppPreferences, actions: ScreenActions) {
    val context = LocalContext.current
    val debuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    var showDebug by rememberSaveable { mutableStateOf(false) }
    val videoProgress = preferences.videoTutorialProgress
    val openPriorityNames = rememberOpenPriorityNames(actions)
    // Formats as versionName, or "-" when it is missing, followed by the long version code in
    // parentheses.
    val version = remember(context) {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        "${packageInfo.versionName ?: "-"} (${PackageInfoCompat.getLongVersionCode(packageInfo)})"
    }
    val store = LocalDataStoreOwner.current
    val cloudState = store.cloudState
    // With no membership the value is null, which is passed on as the row text.
    val membership = cloudState.membership?.let { membershipStatus(it, store.isAppInForeground) }
    // Both on gives "小气泡 + 背景板". Neither gives "关闭".
    val holidayDisplay = listOfNotNull(if (preferences.calendar.holidayBubble) "小气泡" else null, if (preferences.calendar.holidayBackground) "背景板" else null).joinToString(" + ").ifEmpty { "关闭" }
    PageScaffold(PageId.Settings.title, actions.back, contentInset = SettingsInset, contentGap = GroupGap) {
        SuperItemGroup {
            SuperItemRow("我的账号", SuperItemType.RightTextWithArrow(cloudState.user?.email ?: "未登录", onClick = { actions.openPage(PageId.Account) }))
            ItemDivider()
            SuperItemRow("我的订阅", SuperItemType.RightTextWithArrow(membership, onClick = { actions.openPage(PageId.Membership) }))
        }
        SuperItemGroup {
            SuperItemRow("主题", SuperItemType.RightTextWithArrow(onClick = { actions.openPage(PageId.Appearance) }))
            ItemDivider()
            SuperItemRow("通知", SuperItemType.RightTextWithArrow(onClick = { actions.openPage(PageId.Notifications) }))
            ItemDivider()
            SuperItemRow(PageId.HomeSettings.title, SuperItemType.RightTextWithArrow(onClick = { actions.openPage(PageId.HomeSettings) }))
            ItemDivider()
            SuperItemRow("已完成任务在日历上的归属日期", SuperItemType.RightTextWithArrow(if (preferences.calendar.completedOnPlan) "计划日期" else "完成日期", onClick = { actions.openPage(PageId.CompletedDate) }))
            ItemDivider()
            // Only 7 is shown as Sunday. Any other value is shown as Monday.
            SuperItemRow("每周起始日", SuperItemType.RightTextWithArrow(if (preferences.calendar.firstWeekday == 7) "周日" else "周一", onClick = { actions.openPage(PageId.WeekStart) }))
            ItemDivider()
            SuperItemRow("法定节假日显示设置", SuperItemType.RightTextWithArrow(holidayDisplay, onClick = { actions.openPage(PageId.ChinaHolidayDisplay) }))
            ItemDivider()
            SuperItemRow("自定义优先级名称", SuperItemType.RightTextWithArrow(onClick = { openPriorityNames(null) }))
        }
        SuperItemGroup {
            SuperItemRow(stringResource(R.string.settings_feedback), SuperItemType.RightTextWithArrow(onClick = { actions.openPage(PageId.Feedback) }))
            ItemDivider()
            val type = SuperItemType.RightText(version)
            // In debuggable builds a long press on the version toggles the debug group.
            val modifier = if (debuggable) Modifier.combinedClickable(onLongClick = { showDebug = !showDebug }, onClick = {}) else Modifier
            SuperItemRow("关于", type, modifier = modifier)
        }
        if (debuggable && showDebug) SuperItemGroup {
            SuperItemRow(stringResource(R.string.settings_reset_video_tutorial_progress), SuperItemType.RightText(videoProgress.countsLabel(), onClick = videoProgress::reset))
            ItemDivider()
            SuperItemRow(PageId.Components.title, SuperItemType.RightTextWithArrow(onClick = { actions.openPage(PageId.Components) }))
        }
    }
}
