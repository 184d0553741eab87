package com.calbevex.iplan.ui.components.date

import java.time.LocalDate

/**
 * 面板对外返回的日历日期值。
 *
 * `endDate` 只在 [DateSelectionMode.DateRange] 下被使用。
 */
data class DateSelection(
    val startDate: LocalDate? = null,
    val endDate: LocalDate? = null,
)
