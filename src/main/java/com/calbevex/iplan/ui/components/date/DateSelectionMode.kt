package com.calbevex.iplan.ui.components.date

/** 日期面板的选择形态。 */
enum class DateSelectionMode { SingleDate, DateRange }
