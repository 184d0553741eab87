/*
 * Describes one item to draw: its kind, frame and color, with an optional span, a laid-out note
 * and note paging data; count defaults to one.
 */
package com.calbevex.iplan.feature.calendar

import android.graphics.RectF
import android.text.StaticLayout

internal data class CalendarDrawItem(
    val kind: CalendarItemKind,
    val id: String,
    val frame: RectF,
    val title: String,
    val color: Int,
    val span: CalendarSpan? = null,
    val note: StaticLayout? = null,
    val count: Int = 1,
    val noteDay: Long? = null,
    val noteIndex: Int = 0,
    val notePages: List<CalendarNotePage> = emptyList(),
)
