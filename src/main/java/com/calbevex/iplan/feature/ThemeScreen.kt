/*
 * Shows a settings page where the user picks the paper color and whether the paper is dotted,
 * under a large preview drawn from the current AppPreferences values. ThemeScreen reads those
 * preferences to build the preview and mark the selected options, and each tap writes back through
 * updatePaperColor or updatePaperDots. ThemeOptionGrid lays out any number of cells in rows of a
 * fixed column count, and ThemeOption draws one selectable swatch with its label.
 */
package com.calbevex.iplan.feature

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calbevex.iplan.app.AppPreferences
import com.calbevex.iplan.app.PaperColor
import com.calbevex.iplan.ui.components.CommonTopBar
import com.calbevex.iplan.ui.components.PaperSurface
import com.calbevex.iplan.ui.components.pageWindowInsets
import com.calbevex.iplan.ui.theme.IPlanColors

@Composable
fun ThemeScreen(preferences: AppPreferences, onBack: () -> Unit) {
    val configuration = LocalConfiguration.current
    // smallestScreenWidthDp is the smaller screen side and does not change with rotation, so a
    // phone keeps 5 columns in landscape while a device reporting 600 dp or more gets 8.
    val columns = if (configuration.smallestScreenWidthDp >= TabletMinimumWidthDp) TabletThemeColumns else PhoneThemeColumns
    Column(modifier = Modifier.fillMaxSize().background(Color.White).pageWindowInsets()) {
        CommonTopBar(title = "主题", onBack = onBack, showDivider = true)
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = ThemeContentInset)
                .padding(top = 16.dp, bottom = 24.dp),
        ) {
            // The preview uses the same color and dot setting that the options below mark as
            // selected; it is clipped before the border is drawn, so the surface corners are
            // rounded inside the outline.
            PaperSurface(
                color = preferences.paperColor.color,
                dotted = preferences.paperDots,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(260.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .border(1.dp, IPlanColors.secondary, RoundedCornerShape(14.dp)),
            )
            Spacer(Modifier.height(30.dp))
            Text("颜色", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(14.dp))
            // One cell per PaperColor entry in declaration order; the selected cell is the one
            // equal to the stored color.
            ThemeOptionGrid(columns = columns, count = PaperColor.entries.size) { index ->
                val item = PaperColor.entries[index]
                ThemeOption(
                    title = item.title,
                    color = item.color,
                    dotted = false,
                    selected = item == preferences.paperColor,
                ) { preferences.updatePaperColor(item) }
            }
            Spacer(Modifier.height(28.dp))
            Text("底纹", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(14.dp))
            // Two fixed cells: index 0 is plain and index 1 is dotted, and both are drawn in the
            // current paper color so the pattern is previewed on the chosen color.
            ThemeOptionGrid(columns = columns, count = 2) { index ->
                val dotted = index == 1
                ThemeOption(
                    title = if (dotted) "点阵" else "无",
                    color = preferences.paperColor.color,
                    dotted = dotted,
                    selected = preferences.paperDots == dotted,
                ) { preferences.updatePaperDots(dotted) }
            }
        }
    }
}

/**
 * The whole column, swatch and label, is one tap target with the radio-button role; selection
 * shows as a 2 dp black border and a bold ink label instead of a 1 dp border and a
 * secondary-colored label.
 */
@Composable
private fun ThemeOption(title: String, color: Color, dotted: Boolean, selected: Boolean, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        PaperSurface(
            color = color,
            dotted = dotted,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(RoundedCornerShape(12.dp))
                .border(
                    width = if (selected) 2.dp else 1.dp,
                    color = if (selected) Color.Black else IPlanColors.border,
                    shape = RoundedCornerShape(12.dp),
                ),
        )
        Spacer(Modifier.height(10.dp))
        Text(
            title,
            fontSize = 14.sp,
            color = if (selected) IPlanColors.ink else IPlanColors.secondary,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

/**
 * Calls content with each index from 0 until count, row by row; selectableGroup lets accessibility
 * services treat the radio-role cells as one group.
 */
@Composable
private fun ThemeOptionGrid(
    columns: Int,
    count: Int,
    content: @Composable (Int) -> Unit,
) {
    // Rejects a zero or negative column count before it reaches the step below.
    require(columns > 0)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(ThemeOptionGap),
    ) {
        // rowStart advances by columns, so count 7 with 5 columns gives rows starting at 0 and 5.
        for (rowStart in 0 until count step columns) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(ThemeOptionGap),
                verticalAlignment = Alignment.Top,
            ) {
                // Every row gets all of its column slots at equal weight, so a short last row
                // keeps full-row cell widths; count 2 with 5 columns leaves each option a fifth of
                // the width.
                for (column in 0 until columns) {
                    val index = rowStart + column
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Slots past count stay as empty boxes that only hold their share of the
                        // row.
                        if (index < count) content(index)
                    }
                }
            }
        }
    }
}

private const val PhoneThemeColumns = 5

private const val TabletThemeColumns = 8

private val ThemeOptionGap = 16.dp

private val ThemeContentInset = 16.dp

/**
 * Smallest-width threshold, in dp, at which the tablet column count is used.
 */
private const val TabletMinimumWidthDp = 600
