/*
 * One note page: its position, the note id, its colour and its laid-out text.
 */
package com.calbevex.iplan.feature.calendar

import android.text.StaticLayout

internal data class CalendarNotePage(
    val index: Int,
    val id: String,
    val color: Int,
    val text: StaticLayout,
)
