/*
 * Draws a horizontally scrolling row of pill-shaped filter chips. HorizontalFilterRow supplies
 * only the lazy row, with its spacing, insets and starting scroll position. Callers fill it with
 * HorizontalFilterChip items through the content lambda. Each chip shows a shortened title and,
 * when a count is given, that count formatted for the current locale. The selected chip is drawn
 * in white on black, and the others in grey.
 */
package com.calbevex.iplan.feature

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.PaddingValues
import java.text.NumberFormat

/**
 * Shared sizes and colors for the row and its chips.
 */
private val FilterGap = 8.dp
private val FilterTopInset = 8.dp
private val FilterVerticalInset = 4.dp
private val FilterChipHeight = 36.dp
private val FilterChipInset = 14.dp
private val FilterCountSpacing = 4.dp
private val FilterChipBackground = Color(0xFFEDEDED)
private val FilterChipText = Color(0xFF77796D)

@Composable
fun HorizontalFilterRow(
    horizontalInset: Dp,
    initialIndex: Int = 0,
    content: LazyListScope.() -> Unit,
) {
    // initialIndex seeds the scroll state only when that state is first created.
    // rememberLazyListState keeps the state after that, so later changes to initialIndex do not
    // move the row.
    LazyRow(
        modifier = Modifier.padding(top = FilterTopInset),
        state = rememberLazyListState(initialFirstVisibleItemIndex = initialIndex),
        contentPadding = PaddingValues(horizontal = horizontalInset, vertical = FilterVerticalInset),
        horizontalArrangement = Arrangement.spacedBy(FilterGap),
        content = content,
    )
}

@Composable
fun HorizontalFilterChip(
    title: String,
    count: Int? = null,
    selected: Boolean = false,
    onClick: () -> Unit,
) {
    val textColor = if (selected) Color.White else FilterChipText
    // Uses the configuration's first locale. It is also a remember key below, so the count text is
    // formatted again when the locale changes.
    val locale = LocalResources.current.configuration.locales[0]
    // Shortens the title to at most 20 code points without splitting surrogate pairs.
    val shortTitle = remember(title) {
        val characters = title.codePointCount(0, title.length).coerceAtMost(20)
        val end = title.offsetByCodePoints(0, characters)
        // A title of 25 code points keeps its first 20 and gains an ellipsis, 21 in all. A title
        // of exactly 20 code points gives end == length and is returned unchanged.
        if (end == title.length) title else title.take(end) + "…"
    }

    Row(
        modifier = Modifier
            .height(FilterChipHeight)
            .clip(CircleShape)
            .background(if (selected) Color.Black else FilterChipBackground)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { this.selected = selected }
            .padding(horizontal = FilterChipInset),
        horizontalArrangement = Arrangement.spacedBy(FilterCountSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = shortTitle,
            color = textColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
        if (count != null) {
            val countText = remember(locale, count) {
                // Adds the locale's grouping separators, so 12345 shows as 12,345 in an English
                // locale.
                NumberFormat.getIntegerInstance(locale).format(count)
            }
            Text(
                text = countText,
                color = textColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
        }
    }
}
