package com.calbevex.iplan.feature.timeline

/** Title-bar state of the timeline. */
data class TimelineChrome(
    val title: String = "时间线",
    val showsTodayAction: Boolean = false,
    val editing: Boolean = false,
)
