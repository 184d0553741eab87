/*
 * Each section carries a display title and a flag key name.
 */
package com.calbevex.iplan.feature.habit

enum class HabitSection(val title: String, val flag: String) {
    CheckIn("打卡", "is_enable_check_in_function"), Timer("计时", "is_enable_focus_function"), Metric("指标", "is_enable_custom_metric_function")
}
