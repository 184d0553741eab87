/*
 * Shows a titled row containing a horizontally scrolling strip of one-line tab labels, with one
 * label highlighted as selected. SuperItemTabs packs its arguments into SuperItemType.Tabs and
 * passes them to SuperItemRow. SuperItemTabOptions draws a strip in which each tab reports its own
 * index through onSelect. A tab scrolls into view when it becomes selected. When disabled, the
 * strip is dimmed and its tabs ignore clicks.
 */
package com.calbevex.iplan.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role

import com.calbevex.iplan.ui.theme.IPlanColors

@Composable
fun SuperItemTabs(
    title: String,
    items: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    enabled: Boolean = true,
) {
    SuperItemRow(title, SuperItemType.Tabs(items, selectedIndex, onSelect), enabled = enabled)
}

/**
 * A selected value that matches no index leaves every tab unhighlighted.
 */
@Composable
internal fun SuperItemTabOptions(options: List<String>, selected: Int, onSelect: (Int) -> Unit, enabled: Boolean) {
    // The remembered scroll state keeps the scroll offset across recompositions, and the alpha
    // dims every tab at once.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()).selectableGroup().alpha(if (enabled) 1f else SuperItemTabMetrics.DisabledAlpha),
    ) {
        // The remember calls inside the loop are tied to loop position, so each slot keeps its
        // requester and click lambda.
        options.forEachIndexed { index, option ->
            val requester = remember { BringIntoViewRequester() }
            val isSelected = index == selected
            // Wait one frame so the tab is laid out before scrolling it into view.
            LaunchedEffect(isSelected) {
                // The effect restarts whenever isSelected changes, but it only scrolls on the
                // change to true. Deselection does nothing.
                if (isSelected) {
                    withFrameNanos { }
                    requester.bringIntoView()
                }
            }
            // Keying on onSelect and index reuses the same click lambda until either of them
            // changes.
            val select = remember(onSelect, index) { { onSelect(index) } }
            // Clip comes before background so the highlight has rounded corners. Padding comes
            // after selectable so the inset stays clickable.
            Box(
                modifier = Modifier
                    .bringIntoViewRequester(requester)
                    .height(SuperItemTabMetrics.tabHeight)
                    .clip(RoundedCornerShape(SuperItemTabMetrics.tabRadius))
                    .background(if (isSelected) IPlanColors.accent else Color.Transparent)
                    .selectable(selected = isSelected, enabled = enabled, role = Role.Tab, onClick = select)
                    .padding(horizontal = SuperItemTabMetrics.tabInset),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    option,
                    color = if (isSelected) Color.White else IPlanColors.secondary,
                    fontSize = SuperItemTabMetrics.tabSize,
                    maxLines = 1,
                )
            }
        }
    }
}
