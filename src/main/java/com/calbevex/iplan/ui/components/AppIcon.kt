/*
 * Maps each app icon name to one drawable resource ID from the generated R class, and IPlanIcon
 * turns that ID into a painter. Every entry points to a different drawable.
 */
package com.calbevex.iplan.ui.components

import com.calbevex.iplan.R

/**
 * 应用图标及其 drawable 资源。
 */
enum class AppIcon(val resource: Int) {
    /**
     * Batch entries use batch-specific drawables that are separate from the general Flag, Calendar
     * and Trash icons further down.
     */
    BatchMove(R.drawable.icon_move),
    BatchPriority(R.drawable.iplan_batch_flag),
    BatchSchedule(R.drawable.iplan_batch_calendar),
    BatchDelete(R.drawable.iplan_batch_trash),
    TodoWeek(R.drawable.iplan_todo_week),
    TodoMonth(R.drawable.iplan_todo_month),
    TodoPlanList(R.drawable.iplan_todo_plan_list),
    TodoInbox(R.drawable.iplan_todo_inbox),
    HomeHabit(R.drawable.iplan_home_habit),
    HomeNote(R.drawable.iplan_home_note),
    HomeAnniversary(R.drawable.iplan_home_anni),
    HomeTimeline(R.drawable.iplan_home_timeline),
    HomeReview(R.drawable.iplan_home_pie_chart),
    TaskCheckboxBrush(R.drawable.icon_task_checkbox_brush),
    /**
     * Checked and unchecked week states are two separate drawables, so switching state means
     * picking the other entry, not only changing the tint IPlanIcon applies.
     */
    WeekUnchecked(R.drawable.iplan_week_unchecked),
    WeekChecked(R.drawable.iplan_week_checked),
    Back(R.drawable.iplan_back),
    Close(R.drawable.iplan_close),
    Check(R.drawable.iplan_check),
    Add(R.drawable.iplan_add),
    Menu(R.drawable.iplan_menu),
    Planner(R.drawable.iplan_planner),
    Adjust(R.drawable.iplan_adjust),
    More(R.drawable.iplan_more),
    Grid(R.drawable.iplan_grid),
    /**
     * EditTitle and Edit load different drawables, so the two cannot be swapped without changing
     * the image.
     */
    EditTitle(R.drawable.icon_edit),
    ClockBackward(R.drawable.icon_clock_backward),
    ClockBadge(R.drawable.icon_clock_badge),
    Edit(R.drawable.iplan_edit),
    Trash(R.drawable.iplan_trash),
    Refresh(R.drawable.iplan_refresh),
    List(R.drawable.iplan_list),
    Chart(R.drawable.iplan_chart),
    Todo(R.drawable.iplan_todo),
    Note(R.drawable.iplan_note),
    Habit(R.drawable.iplan_habit),
    Calendar(R.drawable.iplan_calendar),
    Clock(R.drawable.iplan_clock),
    Review(R.drawable.iplan_review),
    Settings(R.drawable.iplan_settings),
    Book(R.drawable.iplan_book),
    User(R.drawable.iplan_user),
    Arrow(R.drawable.iplan_arrow),
    Flag(R.drawable.iplan_flag),
    Inbox(R.drawable.iplan_inbox),
    Play(R.drawable.iplan_play),
    Palette(R.drawable.iplan_palette),
    /**
     * Adding an entry needs a matching drawable file, or R.drawable has no such field and the
     * build fails.
     */
    Star(R.drawable.iplan_star)
}
