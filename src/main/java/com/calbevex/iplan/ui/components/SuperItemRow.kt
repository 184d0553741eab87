/*
 * Draws a settings-style list row with an optional leading slot, a title with an optional
 * subtitle, and a trailing accessory picked by the SuperItemType variant. The row works out its
 * height rule from the subtitle and the type's line limit. It then works out its input handling
 * from the type: Toggle and Checkbox make the whole row toggleable, and other variants with an
 * onClick become clickable, or combined-clickable when onLongClick is given. Private helpers draw
 * the trailing value text, the arrow icon and the colour swatch.
 */
package com.calbevex.iplan.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.calbevex.iplan.ui.theme.IPlanColors

@Composable
fun SuperItemRow(
    title: String,
    type: SuperItemType,
    subtitle: String? = null,
    enabled: Boolean = true,
    leading: @Composable (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
) {
    val multiline = type.textMaxLines > 1
    // A subtitle takes priority here, so a row with a subtitle and textMaxLines of 3 still gets
    // the subtitleRowHeight minimum. Only a single-line row with no subtitle gets a fixed height;
    // the other rows use a minimum so their text can grow instead of being clipped.
    val rowModifier = when {
        subtitle != null -> Modifier.heightIn(min = SuperItemMetrics.subtitleRowHeight)
        multiline -> Modifier.heightIn(min = IPlanDimensions.rowHeight)
        else -> Modifier.height(IPlanDimensions.rowHeight)
    }
    // For Toggle and Checkbox the row itself holds the toggle semantics with the matching Role, so
    // a tap anywhere flips the value. The trailing HJSwitchView is passed onCheckedChange = null,
    // so the row's own toggleable handler is the only handler wired here.
    val interactiveModifier = when (type) {
        is SuperItemType.Toggle -> Modifier.toggleable(
            value = type.checked,
            enabled = enabled,
            role = Role.Switch,
            onValueChange = type.onSwitch,
        )

        is SuperItemType.Checkbox -> Modifier.toggleable(
            value = type.checked,
            enabled = enabled,
            role = Role.Checkbox,
            onValueChange = type.onCheckedChange,
        )

        else -> type.onClick?.let { onClick ->
            if (onLongClick == null) {
                // If the type's onClick is null, the row falls back to a bare Modifier and has no
                // click or long-click handling. A long-click is only wired when an onClick also
                // exists, so onLongClick on its own does nothing.
                Modifier.clickable(enabled = enabled, onClick = onClick)
            } else {
                Modifier.combinedClickable(
                    enabled = enabled,
                    onClick = onClick,
                    onLongClick = onLongClick,
                )
            }
        } ?: Modifier
    }

    // The height rule and the interactive modifier come before the padding, so the touch and
    // ripple area covers the insets as well. Vertical insets apply only to multiline rows, and
    // Tabs rows use their own end inset.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(rowModifier)
            .then(interactiveModifier)
            .padding(
                start = SuperItemMetrics.horizontalInset,
                top = if (multiline) SuperItemMetrics.multilineInset else 0.dp,
                end = if (type is SuperItemType.Tabs) SuperItemTabMetrics.endInset else SuperItemMetrics.horizontalInset,
                bottom = if (multiline) SuperItemMetrics.multilineInset else 0.dp,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(SuperItemMetrics.contentGap),
    ) {
        leading?.invoke()
        // For Tabs, the title is held between the label min and max widths and the options box
        // takes the weighted space. For every other type the title takes the weight, so the
        // trailing accessory keeps its own size.
        Column(
            modifier = if (type is SuperItemType.Tabs) {
                Modifier.widthIn(
                    min = SuperItemTabMetrics.labelMinWidth,
                    max = SuperItemTabMetrics.labelMaxWidth,
                )
            } else {
                Modifier.weight(1f)
            }.padding(vertical = if (subtitle == null) 0.dp else SuperItemMetrics.subtitleInset),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The title may wrap to two lines only when a subtitle is present and otherwise
            // ellipsizes on one line. When the row is disabled, the title is dimmed to the
            // secondary colour.
            Text(
                text = title,
                style = MaterialTheme.typography.bodyLarge,
                color = if (enabled) IPlanColors.ink else IPlanColors.secondary,
                overflow = TextOverflow.Ellipsis,
                maxLines = if (subtitle == null) 1 else 2,
                fontWeight = FontWeight.Medium,
            )
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.labelMedium,
                    color = IPlanColors.secondary,
                )
            }
        }

        when (type) {
            is SuperItemType.RightText -> SuperItemValue(type.text, type.color, type.maxLines)
            is SuperItemType.RightTextWithArrow -> {
                SuperItemValue(type.text, type.color, type.maxLines)
                SuperItemArrow()
            }
            is SuperItemType.Toggle -> HJSwitchView(checked = type.checked, onCheckedChange = null, enabled = enabled)
            is SuperItemType.Checkbox -> SelectionCheckboxIndicator(checked = type.checked, mode = type.mode)
            is SuperItemType.Color -> SuperItemSwatch(type.color)
            is SuperItemType.ColorWithArrow -> {
                SuperItemSwatch(type.color)
                SuperItemArrow()
            }
            is SuperItemType.Tabs -> Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.CenterEnd,
            ) {
                // The options are aligned to the end of the remaining width and receive the row's
                // enabled flag.
                SuperItemTabOptions(
                    options = type.options,
                    selected = type.selected,
                    onSelect = type.onSelect,
                    enabled = enabled,
                )
            }
            is SuperItemType.Custom -> type.content()
        }
    }
}

/**
 * Draws nothing when the text is null. The width cap makes a long value ellipsize within
 * valueMaxWidth instead of taking space from the title.
 */
@Composable
private fun SuperItemValue(
    text: String?,
    color: Color,
    maxLines: Int,
) {
    if (text != null) {
        Text(
            text = text,
            modifier = Modifier.widthIn(max = SuperItemMetrics.valueMaxWidth),
            color = color,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Draws the arrow at arrowSide size in the secondary tint; it is placed after a value or swatch in
 * the arrow variants.
 */
@Composable
private fun SuperItemArrow() {
    IPlanIcon(
        AppIcon.Arrow,
        null,
        modifier = Modifier.size(SuperItemMetrics.arrowSide),
        tint = IPlanColors.secondary,
    )
}

/**
 * Draws a filled square of accessorySide with corners rounded to swatchRadius, showing the
 * variant's colour.
 */
@Composable
private fun SuperItemSwatch(color: Color) {
    Box(
        Modifier
            .size(SuperItemMetrics.accessorySide)
            .background(color, RoundedCornerShape(SuperItemMetrics.swatchRadius)),
    )
}
