/*
 * Shows a popup menu whose items are arranged in titled groups. Empty groups are dropped before
 * anything is composed. A custom position provider places the menu below or above its anchor.
 * While doing so it records the larger free space, which then caps the menu's height so longer
 * content scrolls. Each group draws its optional title and items with one shared row layout:
 * action and single-choice items dismiss the menu before reporting the tap, while multi-choice
 * items leave it open and report a new selection.
 */
package com.calbevex.iplan.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import com.calbevex.iplan.app.LocalAppPreferences
import kotlin.math.max

/**
 * Pixel gap between the anchor and the menu, used both when opening below and when opening above.
 */
private val ContextMenuAnchorGap = 4.dp
private val ContextMenuVerticalPadding = 8.dp
private val ContextMenuItemPadding = PaddingValues(start = 14.dp, top = 8.dp, end = 16.dp, bottom = 8.dp)
private val ContextMenuMinWidth = 112.dp
private val ContextMenuIconSize = 36.dp
private val ContextMenuIconGap = 8.dp
private val ContextMenuSubtitleGap = 2.dp
private val ContextMenuSubtitleFontSize = 11.sp
private val ContextMenuGroupTitlePadding = PaddingValues(start = 14.dp, top = 6.dp, end = 16.dp, bottom = 6.dp)
/**
 * Check slot for single-choice rows; multi-choice rows pass the larger icon size instead.
 */
private val ContextMenuSingleCheckSize = 20.dp

/**
 * Convenience overload that wraps a flat action list in one Action group; an empty list shows
 * nothing.
 */
@Composable
fun AppContextMenuView(
    actions: List<AppContextMenuAction>,
    onDismiss: () -> Unit,
) {
    AppContextMenuView(
        groups = listOf(AppContextMenuGroup.Action(actions)),
        onDismiss = onDismiss,
    )
}

@Composable
fun AppContextMenuView(
    groups: List<AppContextMenuGroup>,
    minWidth: Dp = ContextMenuMinWidth,
    onDismiss: () -> Unit,
) {
    // Groups with no items are removed here, so they produce neither a title nor a divider.
    val visibleGroups = groups.filter { group ->
        when (group) {
            is AppContextMenuGroup.Action -> group.items.isNotEmpty()
            is AppContextMenuGroup.SingleSelection -> group.items.isNotEmpty()
            is AppContextMenuGroup.MultiSelection -> group.items.isNotEmpty()
        }
    }
    // With nothing to show, no popup is composed at all and onDismiss is never called.
    if (visibleGroups.isEmpty()) return

    val density = LocalDensity.current
    // The provider is remembered on this pixel value, so it is rebuilt if density changes the
    // rounded gap.
    val anchorGapPx = with(density) { ContextMenuAnchorGap.roundToPx() }
    // Null until the first positioning pass, which leaves the height uncapped; writing it from
    // calculatePosition triggers a recomposition that applies the cap.
    var resolvedMaxHeightPx by remember { mutableStateOf<Int?>(null) }

    val positionProvider = remember(anchorGapPx) {
        object : PopupPositionProvider {
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize,
            ): IntOffset {
                // Example with a 1000px window, anchor 600..640 and a 4px gap: belowTop 644,
                // belowHeight 356, aboveBottom 596, aboveHeight 596.
                val belowTop = anchorBounds.bottom + anchorGapPx
                val aboveBottom = anchorBounds.top - anchorGapPx
                val belowHeight = windowSize.height - belowTop
                val aboveHeight = aboveBottom

                // Each space is floored at 0 when the anchor sits near or past a window edge; in
                // the example the cap becomes 596px.
                resolvedMaxHeightPx = max(aboveHeight, max(belowHeight, 0))

                // Open below the anchor unless it doesn't fit there and there is more room above.
                val shouldOpenAbove = popupContentSize.height > belowHeight && belowHeight < aboveHeight

                // Left-to-right layouts align the menu's right edge with the anchor's right edge;
                // right-to-left layouts align the left edges.
                val alignedX = if (layoutDirection == LayoutDirection.Ltr) anchorBounds.right - popupContentSize.width else anchorBounds.left
                // Clamps x into the window, e.g. window 400, menu 200: -20 becomes 0 and 300
                // becomes 200; a menu wider than the window pins to 0.
                val x = alignedX.coerceAtLeast(0).coerceAtMost((windowSize.width - popupContentSize.width).coerceAtLeast(0))
                // Only the above case is clamped to the top; the below position is not clamped and
                // instead relies on the height cap plus scrolling.
                val y = if (shouldOpenAbove) {
                    (aboveBottom - popupContentSize.height).coerceAtLeast(0)
                } else {
                    belowTop
                }
                return IntOffset(x, y)
            }
        }
    }

    // The cap is converted back to dp for heightIn.
    val resolvedMaxHeight = resolvedMaxHeightPx?.let { with(density) { it.toDp() } }

    Popup(
        popupPositionProvider = positionProvider,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        Surface(
            shape = MenuDefaults.shape,
            color = LocalAppPreferences.current.paperColor.color,
            shadowElevation = MenuDefaults.ShadowElevation,
        ) {
            // Max intrinsic width makes the column as wide as its widest row, so every
            // fillMaxWidth row shares one width, never below minWidth.
            Column(
                modifier = Modifier
                    .widthIn(min = minWidth)
                    .width(IntrinsicSize.Max)
                    .heightIn(max = resolvedMaxHeight ?: Dp.Unspecified)
                    .padding(vertical = ContextMenuVerticalPadding)
                    .verticalScroll(rememberScrollState()),
            ) {
                // Dividers go only between groups, never before the first.
                visibleGroups.forEachIndexed { groupIndex, group ->
                    if (groupIndex > 0) {
                        ItemDivider()
                    }
                    AppContextMenuGroupContent(
                        group = group,
                        dismissRequest = onDismiss,
                    )
                }
            }
        }
    }
}

@Composable
private fun AppContextMenuGroupContent(
    group: AppContextMenuGroup,
    dismissRequest: () -> Unit,
) {
    // Blank names count as no name, so no empty heading is drawn.
    val groupName = group.name?.takeIf { it.isNotBlank() }
    if (groupName != null) {
        Text(
            text = groupName,
            modifier = Modifier
                .padding(ContextMenuGroupTitlePadding)
                .semantics { heading() },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
    }

    when (group) {
        is AppContextMenuGroup.Action -> {
            // Within an action group, dividers also separate the individual items.
            group.items.forEachIndexed { index, action ->
                if (index > 0) {
                    ItemDivider()
                }
                // The menu is dismissed before onClick runs, so the callback runs with the menu
                // already closing; disabled actions ignore taps.
                AppContextMenuItem(
                    title = action.title,
                    leadingAppIcon = action.icon,
                    subtitle = action.subtitle,
                    destructive = action.destructive,
                    modifier = Modifier.clickable(
                        enabled = action.enabled,
                        role = Role.Button,
                        onClick = {
                            dismissRequest()
                            action.onClick()
                        },
                    ),
                )
            }
        }
        is AppContextMenuGroup.SingleSelection -> {
            // selectableGroup gives the rows radio-group semantics for accessibility services.
            Column(modifier = Modifier.selectableGroup()) {
                // An item is checked only when its id equals selectedId; if no id matches, no row
                // shows a check.
                group.items.forEach { option ->
                    val isSelected = option.id == group.selectedId
                    AppContextMenuItem(
                        title = option.title,
                        leadingAppIcon = option.icon,
                        subtitle = option.subtitle,
                        selected = isSelected,
                        modifier = Modifier.selectable(
                            selected = isSelected,
                            enabled = option.enabled,
                            role = Role.RadioButton,
                            onClick = {
                                dismissRequest()
                                group.onSelect(option.id)
                            },
                        ),
                    )
                }
            }
        }
        is AppContextMenuGroup.MultiSelection -> {
            // Multi-choice taps never call dismissRequest, so the menu stays open for further
            // toggles.
            group.items.forEach { option ->
                val isSelected = option.id in group.selectedIds
                AppContextMenuItem(
                    title = option.title,
                    leadingAppIcon = option.icon,
                    subtitle = option.subtitle,
                    selected = isSelected,
                    checkSize = ContextMenuIconSize,
                    modifier = Modifier.toggleable(
                        value = isSelected,
                        enabled = option.enabled,
                        role = Role.Checkbox,
                        onValueChange = { toggled ->
                            val nextSelection = if (toggled) {
                                // Builds a new collection from the current selection with this id
                                // added; the group's own collection is not changed here.
                                group.selectedIds + option.id
                            } else {
                                // Same as above, with this id removed.
                                group.selectedIds - option.id
                            }
                            group.onSelectionChange(nextSelection)
                        },
                    ),
                )
            }
        }
    }
}

/**
 * Shared row layout for all three group kinds.
 */
@Composable
private fun AppContextMenuItem(
    title: String,
    leadingAppIcon: AppIcon?,
    subtitle: String?,
    modifier: Modifier,
    destructive: Boolean = false,
    selected: Boolean? = null,
    checkSize: Dp = ContextMenuSingleCheckSize,
) {
    // The caller's modifier comes after fillMaxWidth and before padding, so the click and ripple
    // area covers the full padded row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(modifier)
            .padding(ContextMenuItemPadding),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(ContextMenuIconGap),
    ) {
        val itemColor = MaterialTheme.colorScheme.onSurface
        // Destructive items tint only the title with the error color; icons and checks keep the
        // normal color.
        val titleColor = if (destructive) MaterialTheme.colorScheme.error else itemColor

        // A null selected means the row has no check slot; false still reserves an empty slot so
        // titles line up with checked rows.
        if (selected != null) {
            Box(modifier = Modifier.size(checkSize)) {
                if (selected) {
                    IPlanIcon(
                        icon = AppIcon.Check,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        tint = itemColor,
                    )
                }
            }
        }

        // The icon sits after the check slot, and the row's spacedBy adds the gap between every
        // child.
        if (leadingAppIcon != null) {
            IPlanIcon(
                icon = leadingAppIcon,
                contentDescription = null,
                modifier = Modifier.size(ContextMenuIconSize),
                tint = itemColor,
            )
        }

        Column(verticalArrangement = Arrangement.spacedBy(ContextMenuSubtitleGap)) {
            Text(
                text = title,
                color = titleColor,
                style = MaterialTheme.typography.labelLarge,
            )
            // Blank subtitles are skipped, so the row keeps a single line of text.
            subtitle
                ?.takeIf { it.isNotBlank() }
                ?.let { resolvedSubtitle ->
                    Text(
                        text = resolvedSubtitle,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall.copy(fontSize = ContextMenuSubtitleFontSize),
                    )
                }
        }
    }
}
