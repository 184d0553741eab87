/*
 * Wraps a base comparator and breaks its ties by entity id, so entities the base ranks equal get a
 * stable order.
 */
package com.calbevex.iplan.feature.todo

import com.calbevex.iplan.data.LocalEntity

private class TaskListPanelIdComparator(
    private val base: Comparator<LocalEntity>,
) : Comparator<LocalEntity> {
    override fun compare(left: LocalEntity, right: LocalEntity): Int {
        val primary = base.compare(left, right)
        return if (primary != 0) primary else compareValues(left.id, right.id)
    }
}
