/*
 * Fixed dp and sp sizes for the week task layout, plus the pager's page count and anchor page.
 */
package com.calbevex.iplan.feature.task

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object WeekMetrics {
    val Header = 30.dp
    val Inset = 6.dp
    val CheckboxTitleGap = 4.dp
    val TitleVerticalOffset = 2.dp
    val TopGap = 2.dp
    val Bottom = 5.dp
    val RowGap = 3.dp
    val MinRow = 22.dp
    val Checkbox = 13.dp
    val CheckboxHit = 19.dp
    val TitleSize = 12.sp
    val Divider = 1.2.dp
    val Dash = 4.dp
    const val PageCount = 10001
    /**
     * The collector subtracts this, so page 5000 is week offset zero, with 5000 pages on each side
     * of the 10001.
     */
    const val Anchor = 5000
}
