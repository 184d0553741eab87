/*
 * Wraps a base comparator and, where the base reports a tie, orders entities by title in natural
 * order.
 */
package com.calbevex.iplan.feature.todo

import com.calbevex.iplan.data.LocalEntity

private class TaskListPanelTitleComparator(
    private val base: Comparator<LocalEntity>,
) : Comparator<LocalEntity> {
    override fun compare(left: LocalEntity, right: LocalEntity): Int {
        val primary = base.compare(left, right)
        return if (primary != 0) primary else compareValues(left.title, right.title)
    }
}
