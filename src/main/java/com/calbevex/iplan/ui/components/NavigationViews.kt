/*
 * Builds the app's navigation controls in Compose: icon button groups with an overflow menu, a
 * three-slot top bar, a floating add button, a scrolling icon tab strip, text chip tabs and a
 * bottom navigation bar. IPlanButtonGroup is the shared building block: CommonTopBar puts it in
 * its leading and trailing slots, and IPlanFloatingAddButton wraps one action in it. Selection is
 * hoisted to the caller. Each tab strip takes a selected index and reports taps through a callback
 * with the tapped position. The only state held here is the overflow menu's open flag and the
 * floating tab strip's scroll position.
 */
package com.calbevex.iplan.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.calbevex.iplan.ui.theme.IPlanColors

/**
 * Shows actions as square icon buttons and moves any surplus into a "More" dropdown. For example,
 * with maximumVisible 2 and four actions, one action is shown plus the More button, and the menu
 * lists the other three. With exactly two actions, both are shown and no More button appears. A
 * maximumVisible of zero or less is treated as 1, so any list longer than one shows only the More
 * button.
 */
@Composable
fun IPlanButtonGroup(
    actions: List<ButtonAction>,
    modifier: Modifier = Modifier,
    buttonSide: Dp = IPlanDimensions.buttonSide,
    maximumVisible: Int = 2
) {
    // Remembered per call site, so the menu stays open across recompositions until it is dismissed
    // or one of its items is picked.
    var showMore by remember { mutableStateOf(false) }
    val visibleLimit = maximumVisible.coerceAtLeast(1)
    val hasOverflow = actions.size > visibleLimit
    // One slot fewer than the limit is taken when there is overflow, to leave room for the More
    // button, so the row never holds more than visibleLimit buttons.
    val visibleActions = if (hasOverflow) actions.take(visibleLimit - 1) else actions
    IPlanCard(modifier) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Disabled actions are still drawn, faded to 35% alpha, but combinedClickable ignores
            // clicks and long presses on them. The action title becomes the click label for
            // accessibility.
            visibleActions.forEach { action ->
                Box(
                    modifier = Modifier
                        .size(buttonSide)
                        .alpha(if (action.enabled) 1f else 0.35f)
                        .combinedClickable(
                            enabled = action.enabled,
                            onLongClick = action.onLongClick,
                            onClickLabel = action.title,
                            onClick = action.onClick
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // Destructive actions are tinted red both here and in the menu, so they are
                    // marked the same way wherever they end up.
                    IPlanIcon(
                        action.icon,
                        action.title,
                        Modifier.fillMaxSize(),
                        if (action.destructive) IPlanColors.red else IPlanColors.ink
                    )
                }
            }
            if (hasOverflow) {
                // Wrapping the More button and the menu in one Box anchors the DropdownMenu to
                // that button's position.
                Box(contentAlignment = Alignment.TopStart) {
                    Box(
                        modifier = Modifier
                            .size(buttonSide)
                            .clickable(onClickLabel = "更多操作") { showMore = true },
                        contentAlignment = Alignment.Center
                    ) {
                        IPlanIcon(AppIcon.More, "更多操作", Modifier.fillMaxSize())
                    }
                    // Dismissing by tapping outside or pressing back only clears the flag, and no
                    // action runs.
                    DropdownMenu(showMore, { showMore = false }) {
                        // Dropping the same count that take kept makes the menu the exact
                        // complement of the row, so each action appears exactly once. Menu items
                        // expose only onClick, so an action's long-press handler is unreachable
                        // once it overflows.
                        actions.drop(visibleLimit - 1).forEach { action ->
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        action.title,
                                        color = if (action.destructive) IPlanColors.red else IPlanColors.ink
                                    )
                                },
                                onClick = {
                                    showMore = false
                                    action.onClick()
                                },
                                leadingIcon = {
                                    IPlanIcon(action.icon, null, Modifier.size(IPlanDimensions.iconSide))
                                },
                                enabled = action.enabled
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Top bar with a leading button, a title column and a trailing area, placed by a custom Layout.
 * The title gets whatever width the two side slots leave. Its column can hold either a tappable
 * title with a small edit icon or a plain title, and under it a pill-shaped action button or a
 * subtitle.
 */
@Composable
fun CommonTopBar(
    title: String,
    onBack: (() -> Unit)? = null,
    onMenu: (() -> Unit)? = null,
    actions: List<ButtonAction> = emptyList(),
    subtitle: String? = null,
    titleAction: ButtonAction? = null,
    centerTitle: Boolean = false,
    leadingAction: ButtonAction? = null,
    titleEdit: ButtonAction? = null,
    trailingContent: (@Composable () -> Unit)? = null,
    showDivider: Boolean = false
) {
    // An explicit leadingAction wins. Otherwise the menu button takes precedence over back, so
    // when both callbacks are given, onBack is never shown. With none of the three, the leading
    // slot stays empty.
    val resolvedLeadingAction = leadingAction ?: when {
        onMenu != null -> ButtonAction("打开功能侧栏", AppIcon.Menu, onClick = onMenu)
        onBack != null -> ButtonAction("返回", AppIcon.Back, onClick = onBack)
        else -> null
    }
    // The content emits exactly three children, in the order leading Box, title Column, trailing
    // Box. The measure block below reads them by index 0, 1 and 2, so adding or reordering
    // children requires changing those indices too.
    Layout(
        modifier = Modifier
            .fillMaxWidth()
            .height(IPlanDimensions.topBarHeight)
            .then(if (showDivider) Modifier.drawBehind {
                // A hairline along the bottom edge, across the full width of the bar.
                val y = size.height - IPlanDimensions.borderWidth.toPx() / 2
                // The line is offset by half its stroke so it sits fully inside the bar. Because
                // drawBehind comes before the horizontal padding, it spans the inset area as well.
                drawLine(IPlanColors.border, Offset(0f, y), Offset(size.width, y), IPlanDimensions.borderWidth.toPx())
            } else Modifier)
            .padding(horizontal = IPlanDimensions.pageInset, vertical = 0.dp)
            .clipToBounds(),
        content = {
            Box(contentAlignment = Alignment.TopStart) {
                // When there is no leading action the Box is empty and measures zero wide, which
                // lets the layout skip the title gap on that side.
                resolvedLeadingAction?.let {
                    IPlanButtonGroup(listOf(it), buttonSide = IPlanDimensions.topButtonSide)
                }
            }
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = if (centerTitle) Alignment.CenterHorizontally else Alignment.Start
            ) {
                // weight with fill = false lets the title shrink and ellipsize first, so the edit
                // icon stays visible beside a long title instead of being pushed out.
                if (titleEdit != null) {
                    Row(
                        modifier = Modifier.clickable(
                            enabled = titleEdit.enabled,
                            onClickLabel = titleEdit.title,
                            onClick = titleEdit.onClick
                        ),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            title,
                            modifier = Modifier.weight(1f, fill = false),
                            style = MaterialTheme.typography.titleLarge.copy(
                                fontSize = IPlanDimensions.topBarTitleFontSize,
                                fontWeight = FontWeight.SemiBold,
                                lineHeight = IPlanDimensions.topBarTitleLineHeight
                            ),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        IPlanIcon(
                            titleEdit.icon,
                            null,
                            Modifier.size(12.dp),
                            IPlanColors.secondary
                        )
                    }
                } else {
                    Text(
                        title,
                        style = MaterialTheme.typography.titleLarge.copy(
                            fontSize = IPlanDimensions.topBarTitleFontSize,
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = IPlanDimensions.topBarTitleLineHeight
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // titleAction takes precedence, so a subtitle passed together with it is not
                // shown.
                if (titleAction != null) {
                    Box(
                        modifier = Modifier
                            .height(IPlanDimensions.topBarActionHeight)
                            .clip(CircleShape)
                            .background(IPlanColors.actionBlue)
                            .clickable(enabled = titleAction.enabled, onClick = titleAction.onClick)
                            .padding(
                                horizontal = IPlanDimensions.topBarActionInset,
                                vertical = 0.dp
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            titleAction.title,
                            color = Color.White,
                            fontSize = IPlanDimensions.topBarActionFontSize,
                            lineHeight = IPlanDimensions.topBarActionLineHeight,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                } else if (subtitle != null) {
                    Text(
                        subtitle,
                        color = IPlanColors.secondary,
                        style = MaterialTheme.typography.labelMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            Box(contentAlignment = Alignment.TopStart) {
                // trailingContent replaces the action buttons entirely. If it is null and actions
                // is empty, the slot stays empty and zero wide.
                when {
                    trailingContent != null -> trailingContent()
                    actions.isNotEmpty() -> IPlanButtonGroup(
                        actions,
                        buttonSide = IPlanDimensions.topButtonSide
                    )
                }
            }
        }
    ) { measurables, constraints ->
        // Leading and trailing slots are measured first; the title gets the remaining width.
        val width = constraints.maxWidth
        // The height is fixed by the topBarHeight modifier, so maxHeight is the bar's content
        // height, and every slot is centred within it.
        val height = constraints.maxHeight
        val titleGap = IPlanDimensions.topBarTitleGap.roundToPx()
        // Dropping the minimums lets an empty slot measure as zero instead of being forced to the
        // bar's full size.
        val flexibleConstraints = constraints.copy(minWidth = 0, minHeight = 0)
        val leading = measurables[0].measure(flexibleConstraints)
        // Trailing content is capped at the width the leading slot left. Between them, the two
        // slots can use up the whole bar.
        val trailing = measurables[2].measure(
            flexibleConstraints.copy(maxWidth = width - leading.width)
        )
        // The gap is reserved only beside a slot that actually has content.
        val leadingExtent = leading.width + if (leading.width > 0) titleGap else 0
        val trailingExtent = trailing.width + if (trailing.width > 0) titleGap else 0
        // For example, with width 360, leading 40, trailing 80 and gap 8, the extents are 48 and
        // 88. Left-aligned, the title is 360 − 136 = 224 wide. Centred, it is 360 − 2·88 = 184, so
        // it stays symmetric about the bar's middle. If the slots exceed the width, this is
        // clamped to 0.
        val titleWidth = (
            width -
                if (centerTitle) 2 * maxOf(leadingExtent, trailingExtent)
                else leadingExtent + trailingExtent
            ).coerceAtLeast(0)
        // Minimum and maximum width are equal, so the Column is exactly titleWidth wide, and its
        // horizontalAlignment then decides whether the text starts left or sits centred.
        val title = measurables[1].measure(
            Constraints(minWidth = titleWidth, maxWidth = titleWidth, maxHeight = height)
        )
        layout(width, height) {
            leading.placeRelative(0, (height - leading.height) / 2)
            // In the worked example, the centred title starts at (360 − 184) / 2 = 88, and the
            // left-aligned title starts at 48, just past the leading slot and its gap.
            title.placeRelative(
                if (centerTitle) (width - titleWidth) / 2 else leadingExtent,
                (height - title.height) / 2
            )
            // The trailing slot is pinned to the right edge. placeRelative mirrors all three
            // placements in right-to-left layouts.
            trailing.placeRelative(
                width - trailing.width,
                (height - trailing.height) / 2
            )
        }
    }
}

/**
 * One "新增" action drawn as a floatingSide-sized button group. A single action never triggers the
 * overflow menu, so a long press reaches onLongClick directly.
 */
@Composable
fun IPlanFloatingAddButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null
) {
    IPlanButtonGroup(
        listOf(
            ButtonAction(
                "新增",
                AppIcon.Add,
                onLongClick = onLongClick,
                onClick = onClick
            )
        ),
        modifier,
        IPlanDimensions.floatingSide
    )
}

/**
 * Horizontally scrolling strip of icon tabs inside a card, with the highlighted tab chosen by
 * selectedIndex and taps reported through onSelected.
 */
@Composable
fun IPlanFloatingTab(
    tabs: List<FloatingTab>,
    selectedIndex: Int,
    onSelected: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    IPlanCard(modifier) {
        val scrollState = rememberScrollState()
        val density = LocalDensity.current
        // The scroll math is done in pixels and assumes every tab is exactly floatingSide wide
        // with no spacing, which matches the size set on each tab below.
        val buttonSide = with(density) { IPlanDimensions.floatingSide.roundToPx() }
        // Keep the selected tab scrolled into view.
        LaunchedEffect(selectedIndex, scrollState.viewportSize) {
            // The viewport is zero before the first layout. Keying the effect on viewportSize
            // makes it run again once the real size is known.
            if (scrollState.viewportSize <= 0) return@LaunchedEffect
            // For example, with 56 px tabs, index 5, a 200 px viewport and scroll 0, the tab spans
            // 280 to 336. That ends past 200, so the strip scrolls to 136 and the tab's right edge
            // meets the viewport's right edge. A tab left of the view is instead aligned to the
            // left edge, and a tab already fully visible causes no scroll.
            val buttonStart = selectedIndex * buttonSide
            val buttonEnd = buttonStart + buttonSide
            val visibleStart = scrollState.value
            val visibleEnd = visibleStart + scrollState.viewportSize
            when {
                buttonStart < visibleStart -> scrollState.animateScrollTo(buttonStart)
                buttonEnd > visibleEnd -> {
                    scrollState.animateScrollTo(buttonEnd - scrollState.viewportSize)
                }
            }
        }
        Row(
            modifier = Modifier
                .horizontalScroll(scrollState)
                .selectableGroup(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Tabs are identified only by list position, so onSelected reports an index into tabs.
            tabs.forEachIndexed { index, tab ->
                val selected = index == selectedIndex
                // The 4dp padding comes before the clip and background, so the selected highlight
                // is inset inside each fixed-size cell.
                Box(
                    modifier = Modifier
                        .size(IPlanDimensions.floatingSide)
                        .padding(4.dp)
                        .clip(RoundedCornerShape(9.dp))
                        .background(if (selected) IPlanColors.accent else Color.Transparent)
                        .alpha(if (tab.enabled) 1f else 0.35f)
                        .selectable(
                            selected = selected,
                            enabled = tab.enabled,
                            role = Role.Tab,
                            onClick = { onSelected(index) }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // requiredSize lets each tab choose its own icon canvas, even one larger than
                    // the padded cell.
                    IPlanIcon(
                        tab.icon,
                        tab.title,
                        Modifier.requiredSize(tab.iconCanvasSide),
                        if (selected) Color.White else IPlanColors.secondary
                    )
                }
            }
        }
    }
}

/**
 * Row of text chips that share the full width equally through weight, with long titles ellipsized
 * rather than widening their chip.
 */
@Composable
fun CommonTextTab(
    titles: List<String>,
    selectedIndex: Int,
    onSelected: (Int) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        titles.forEachIndexed { index, title ->
            IPlanChip(
                title,
                index == selectedIndex,
                { onSelected(index) },
                Modifier.weight(1f)
            )
        }
    }
}

/**
 * Pill-shaped text tab. The border is drawn in both states, and only the fill and text colour
 * change with selected.
 */
@Composable
fun IPlanChip(
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .height(32.dp)
            .clip(CircleShape)
            .background(if (selected) IPlanColors.accent else IPlanColors.card)
            .border(IPlanDimensions.borderWidth, IPlanColors.border, CircleShape)
            .selectable(selected = selected, role = Role.Tab, onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            title,
            color = if (selected) Color.White else IPlanColors.ink,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

data class BottomNavigationItem(
    val icon: ImageVector,
    val title: String
)

/** Floating bottom bar: one tab per item in a card, with a separate search button at the end. */
@Composable
fun BottomNavigationBar(
    items: List<BottomNavigationItem>,
    selectedIndex: Int,
    onItemClick: (Int) -> Unit,
    onSearchClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = IPlanDimensions.pageInset, vertical = IPlanDimensions.gap),
        horizontalArrangement = Arrangement.spacedBy(IPlanDimensions.gap),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IPlanCard(Modifier.weight(1f).floatingControlShadow()) {
            // selectableGroup lets accessibility services treat the tabs as one set of mutually
            // exclusive choices.
            Row(Modifier.fillMaxWidth().selectableGroup()) {
                // Each tab gets an equal share of the card's width, whatever the item count.
                items.forEachIndexed { index, item ->
                    val selected = index == selectedIndex
                    // The same tint colours both icon and label, so the selected tab is marked by
                    // colour alone.
                    val tint = if (selected) IPlanColors.accent else IPlanColors.secondary
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .height(IPlanDimensions.floatingSide)
                            .selectable(selected = selected, role = Role.Tab, onClick = { onItemClick(index) }),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The icon has no content description because the label below it already
                        // names the tab.
                        Icon(item.icon, null, Modifier.size(IPlanDimensions.iconSide), tint)
                        Text(item.title, color = tint, style = MaterialTheme.typography.labelSmall, maxLines = 1)
                    }
                }
            }
        }
        // The search button keeps a fixed floatingSide size, and the weighted tabs card takes all
        // remaining width.
        IPlanCard(Modifier.floatingControlShadow()) {
            Box(
                modifier = Modifier
                    .size(IPlanDimensions.floatingSide)
                    .clickable(onClickLabel = "搜索", onClick = onSearchClick),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Filled.Search, "搜索", Modifier.size(IPlanDimensions.iconSide), IPlanColors.ink)
            }
        }
    }
}
