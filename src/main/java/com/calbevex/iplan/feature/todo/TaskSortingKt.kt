/*
 * Reads the sort settings from a possibly null entity, and null or unmatched text gives the
 * defaults.
 */
@file:JvmName("TaskSortingKt")

package com.calbevex.iplan.feature.todo

import com.calbevex.iplan.data.LocalEntity

fun LocalEntity?.taskSorting() = TaskSorting(
    this?.text("sort_mode") == "manual",
    this?.text("creation_sort_direction") == "oldestFirst",
)
