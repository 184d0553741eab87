/*
 * Lists the picker kinds, each with a display title; being serializable lets a kind be a field of
 * the serializable PickerRoute.
 */
package com.calbevex.iplan.app

import kotlinx.serialization.Serializable

@Serializable
enum class PickerKind(val title: String) {
    FinishedAt("完成时间"),
    Date("选择日期"),
    DateRange("选择日期范围"),
    Time("选择时间"),
    TimeZone("选择时区"),
    Color("选择颜色"),
    Icon("选择图标"),
    Planner("选择计划本"),
    TaskList("选择任务列表"),
    Category("选择分类"),
    Habit("选择记录"),
    WeekStart("每周开始于"),
    Requirement("次数要求"),
    Weekdays("参与星期"),
    Paper("纸张背景"),
    Font("字体"),
    Theme("卡片主题")
}
