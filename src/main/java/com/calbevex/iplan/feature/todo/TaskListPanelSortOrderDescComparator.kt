/*
 * Wraps a base comparator and breaks its ties by descending sort_order. Because right is compared
 * before left, an entity without sort_order sorts after those that have one.
 */
package com.calbevex.iplan.feature.todo

import com.calbevex.iplan.data.LocalEntity

private class TaskListPanelSortOrderDescComparator(
    private val base: Comparator<LocalEntity>,
) : Comparator<LocalEntity> {
    override fun compare(left: LocalEntity, right: LocalEntity): Int {
        val primary = base.compare(left, right)
        // Higher sort order comes first.
        return if (primary != 0) primary else compareValues(right.number("sort_order"), left.number("sort_order"))
    }
}
