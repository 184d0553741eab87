/*
 * Note list layouts, each with a label string resource, an icon and a column count: List uses one
 * column, Grid uses two.
 */
package com.calbevex.iplan.feature

import com.calbevex.iplan.R
import com.calbevex.iplan.ui.components.AppIcon

enum class NoteListDisplayStyle(val label: Int, val icon: AppIcon, val columns: Int) {
    List(R.string.note_display_style_list, AppIcon.List, 1),
    Grid(R.string.note_display_style_grid, AppIcon.Grid, 2),
}
