/*
 * Builds a planner picker that slides in as a modal drawer over the caller's content, and lets
 * several planners be selected at once. PlannerSidePanel sizes the drawer from the available width
 * and lays out a header, a hint line and a scrolling list. The list shows either an empty state or
 * a PlannerSelectionGroup. That group renders one PlannerSelectionCell per summary. Selection
 * state stays with the caller: cells only report taps and long presses by planner id through
 * onToggle and onLongPress, and the caller passes in the updated selectedIds.
 */
package com.calbevex.iplan.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calbevex.iplan.app.LocalAppPreferences
import com.calbevex.iplan.data.PlannerSummary
import com.calbevex.iplan.ui.theme.AppColor
import com.calbevex.iplan.ui.theme.IPlanColors

/**
 * Hosts the caller's content under the drawer. Opening and closing are driven through drawerState,
 * and the add button calls onAdd directly.
 */
@Composable
fun PlannerSidePanel(
    drawerState: DrawerState,
    planners: List<PlannerSummary>,
    selectedIds: Set<String>,
    onToggle: (String) -> Unit,
    onAdd: () -> Unit,
    onLongPress: ((String) -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // Read before the RTL override below, so this holds the caller's real direction that the
    // drawer sheet and the content get back.
    val layoutDirection = LocalLayoutDirection.current
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Wide layouts take a fixed share of the width. Narrower ones take PhoneWidthRatio of
        // maxWidth, capped at maximumPhoneWidth. For example, a 400dp width below the breakpoint
        // gives 400dp times PhoneWidthRatio, unless the cap is smaller.
        val drawerWidth = if (maxWidth >= PlannerMetrics.expandedBreakpoint) {
            maxWidth * PlannerMetrics.ExpandedWidthRatio
        } else {
            minOf(maxWidth * PlannerMetrics.PhoneWidthRatio, PlannerMetrics.maximumPhoneWidth)
        }
        // RTL makes the drawer slide in from the other side; the drawer and content restore the original direction.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            ModalNavigationDrawer(
                drawerState = drawerState,
                gesturesEnabled = drawerState.isOpen || drawerState.targetValue == DrawerValue.Open,
                scrimColor = AppColor.backgroundScrim,
                drawerContent = {
                    ModalDrawerSheet(
                        drawerState = drawerState,
                        modifier = Modifier.width(drawerWidth).fillMaxHeight(),
                        drawerShape = RectangleShape,
                        drawerContainerColor = LocalAppPreferences.current.paperColor.color,
                        windowInsets = WindowInsets(0, 0, 0, 0),
                    ) {
                        CompositionLocalProvider(LocalLayoutDirection provides layoutDirection) {
                            Column(Modifier.fillMaxSize().pageWindowInsets()) {
                                Row(
                                    Modifier.fillMaxWidth().padding(horizontal = PlannerMetrics.headerInset)
                                        .padding(top = PlannerMetrics.headerTop).height(PlannerMetrics.headerHeight),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text(
                                        "计划本",
                                        style = MaterialTheme.typography.headlineLarge,
                                        fontWeight = FontWeight.Bold,
                                    )
                                    IPlanButtonGroup(listOf(
                                        ButtonAction("新增计划本", AppIcon.Add, onClick = onAdd),
                                    ))
                                }
                                Text(
                                    "可多选同时查看多个计划本中的内容",
                                    Modifier
                                        .padding(horizontal = PlannerMetrics.headerInset)
                                        .padding(top = PlannerMetrics.hintGap, bottom = PlannerMetrics.listTop),
                                    color = IPlanColors.secondary,
                                    fontSize = 13.sp,
                                    lineHeight = 20.sp,
                                )
                                // The weight gives the list all height left under the header and
                                // hint, so only the list scrolls.
                                LazyColumn(
                                    contentPadding = PaddingValues(
                                        start = PlannerMetrics.listInset,
                                        end = PlannerMetrics.listInset,
                                        bottom = PlannerMetrics.listBottom,
                                    ),
                                    modifier = Modifier.weight(1f),
                                ) {
                                    // Everything goes in one item, so the whole card scrolls as
                                    // one block rather than one lazy item per planner.
                                    item {
                                        // With no planners the card is replaced by an empty state
                                        // whose message points at the add button in the header.
                                        if (planners.isEmpty()) {
                                            EmptyState(
                                                "还没有计划本",
                                                "点击右上角加号添加计划本。",
                                                AppIcon.Planner,
                                            )
                                        } else {
                                            PlannerSelectionGroup(planners, selectedIds, onToggle, onLongPress)
                                        }
                                    }
                                }
                            }
                        }
                    }
                },
            ) {
                CompositionLocalProvider(LocalLayoutDirection provides layoutDirection) {
                    content()
                }
            }
        }
    }
}

/**
 * Draws all planners inside one bordered white card, turning each cell's id-free callbacks into
 * calls that carry that planner's id.
 */
@Composable
fun PlannerSelectionGroup(
    planners: List<PlannerSummary>,
    selectedIds: Set<String>,
    onToggle: (String) -> Unit,
    onLongPress: ((String) -> Unit)? = null,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(IPlanDimensions.cardRadius),
        color = Color.White,
        border = BorderStroke(IPlanDimensions.borderWidth, IPlanColors.border),
    ) {
        Column {
            // A divider goes before every row except the first, so three planners give two
            // dividers and none at the edges.
            planners.forEachIndexed { index, summary ->
                if (index > 0) {
                    HorizontalDivider(
                        Modifier.padding(horizontal = PlannerMetrics.rowInset),
                        color = IPlanColors.border,
                        thickness = 1.dp,
                    )
                }
                PlannerSelectionCell(
                    planner = summary,
                    selected = summary.id in selectedIds,
                    onToggle = { onToggle(summary.id) },
                    onLongPress = onLongPress?.let { callback -> { callback(summary.id) } },
                )
            }
        }
    }
}

/**
 * One tappable row showing the title, the plan and task counts, and a checkbox that reflects
 * selected. Tapping calls onToggle; it does not change selected itself.
 */
@Composable
fun PlannerSelectionCell(
    planner: PlannerSummary,
    selected: Boolean,
    onToggle: () -> Unit,
    onLongPress: (() -> Unit)? = null,
) {
    // The checkbox role and toggleable state let accessibility services read the row as a checked
    // or unchecked box. Padding comes after combinedClickable, so the touch area and ripple span
    // the full row width, insets included.
    Row(
        Modifier
            .fillMaxWidth()
            .height(PlannerMetrics.rowHeight)
            .semantics { toggleableState = ToggleableState(selected) }
            .combinedClickable(
                role = Role.Checkbox,
                onLongClickLabel = onLongPress?.let { "计划本操作" },
                onLongClick = onLongPress,
                onClick = onToggle,
            )
            .padding(horizontal = PlannerMetrics.rowInset),
        horizontalArrangement = Arrangement.spacedBy(PlannerMetrics.rowInset),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted text column takes the leftover width, keeping the checkbox at the row's end
        // and letting long titles ellipsize rather than push it out.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(PlannerMetrics.textGap),
        ) {
            Text(
                planner.title,
                color = IPlanColors.ink,
                fontSize = 16.sp,
                lineHeight = 22.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Counts are inserted as given, with no plural handling; zero shows as 0.
            Text(
                "${planner.planCount}个计划 · ${planner.taskCount}个任务",
                color = IPlanColors.secondary,
                fontSize = 13.sp,
                lineHeight = 18.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Multiple mode matches the panel's multi-select behaviour. The indicator only displays
        // state, because the whole row already handles the click.
        SelectionCheckboxIndicator(
            checked = selected,
            mode = SuperItemType.Checkbox.Mode.Multiple,
        )
    }
}
