package com.calbevex.iplan.data

/**
 * The core synced kinds. [wire] is the kind's key, [title] its display name. [identity]
 * is `"uuid"` (default for every kind) or `"id"` (e.g. `note_word_count`).
 */
enum class CoreKind(val wire: String, val title: String, val identity: String = "uuid") {
    Project("project", "计划本"),
    TaskList("task_list", "任务列表"),
    /**
     * Entry name and wire key differ here, so the name cannot stand in for wire.
     */
    PeriodPlan("plan", "计划"),
    Task("task", "任务"),
    TaskSubtask("subtask", "子任务"),
    Habit("habit", "记录"),
    HabitGoal("habit_goal", "打卡目标"),
    HabitCheckIn("habit_check_in", "打卡"),
    HabitMetric("habit_metric", "指标"),
    HabitMetricRecord("habit_metric_record", "指标记录"),
    FocusRecord("focus_record", "专注记录"),
    NoteCategory("note_category", "笔记分类"),
    ProjectNote("note", "笔记"),
    NoteSave("note_save", "笔记存档"),
    /**
     * The only kind whose identity is "id"; every other entry keeps the default "uuid".
     */
    NoteWordCountRecord("note_word_count", "每日字数", "id"),
    AnniversaryCategory("anniversary_category", "纪念日分类"),
    Anniversary("anniversary", "纪念日"),
}
