package com.calbevex.iplan.feature.habit

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calbevex.iplan.ui.components.AppContextMenuGroup
import com.calbevex.iplan.ui.components.AppContextMenuOption
import com.calbevex.iplan.ui.components.AppContextMenuView

// region Range Header

private val DetailHeadingHeight = 44.dp
private val DetailHeadingSize = 16.sp
private val DetailRangeSize = 14.sp
private val DetailRangeGap = 4.dp
private val DetailRangeIconSize = 10.dp

/**
 * A section heading: the title, and a selector that opens a context menu of the options.
 */
@Composable
private fun <T : Enum<T>> HabitDetailRangeHeader(
    title: Int,
    selected: T,
    options: List<T>,
    label: (T) -> Int,
    onSelect: (T) -> Unit,
) {
    // The menu is composed only while this is true, and only onDismiss resets it, so selecting an
    // option does not close it here.
    var expanded by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().height(DetailHeadingHeight),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(title),
            modifier = Modifier.weight(1f),
            color = habitCardInk,
            maxLines = 1,
            style = TextStyle(fontSize = DetailHeadingSize, fontWeight = FontWeight.SemiBold),
        )
        Box {
            Row(
                modifier =
                    Modifier.fillMaxHeight()
                        .clickable(role = Role.Button) { expanded = true },
                horizontalArrangement = Arrangement.spacedBy(DetailRangeGap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(label(selected)),
                    color = habitCardSecondary,
                    maxLines = 1,
                    style = TextStyle(fontSize = DetailRangeSize, fontWeight = FontWeight.Medium),
                )
                HabitDetailChevron(
                    modifier = Modifier.size(DetailRangeIconSize).rotate(90f),
                    tint = habitCardSecondary,
                )
            }
            if (expanded) {
                AppContextMenuView(
                    listOf(
                        AppContextMenuGroup.SingleSelection(
                            items =
                                options.map {
                                    // Options are keyed by enum name, which is unique within one
                                    // enum type, so a picked id maps back to exactly one constant.
                                    AppContextMenuOption(id = it.name, label = stringResource(label(it)))
                                },
                            selectedId = selected.name,
                            onSelect = { id -> options.firstOrNull { it.name == id }?.let(onSelect) },
                        ),
                    ),
                    onDismiss = { expanded = false },
                )
            }
        }
    }
}

// endregion
