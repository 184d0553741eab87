/*
 * Declares the app's fixed catalog of video tutorials as one top-level read-only list. Each entry
 * ties a string id to its bundled raw video, cover drawable, title and detail strings, and tag
 * strings, all through R resource ids. Nothing here filters, sorts or validates the entries, so
 * their order is declaration order. The JvmName annotation puts the list on a Java class named
 * VideoTutorialKt instead of the VideoTutorialKtKt this file name would produce by default. Java
 * code therefore reads it through VideoTutorialKt.getVideoTutorials().
 */
@file:JvmName("VideoTutorialKt")

package com.calbevex.iplan.feature.guide

import com.calbevex.iplan.R

/**
 * The list has sixteen entries, each passed positionally as id, contentVersion, video, cover,
 * title, detail, tags. The resource annotations on VideoTutorial only guide lint and all four
 * resource fields are plain Int, so swapping two of them still compiles; keep this order.
 * StartupVideoTutorials records shown entries in a set of ids, so ids must stay distinct: if two
 * entries shared an id, both would be skipped once either is shown. Every contentVersion is 1
 * except planner_active, which is 2. Each tags list holds one to three string ids, e.g.
 * weekview_drag carries the weekview, schedule_task and task tags.
 */
val videoTutorials = listOf(
    VideoTutorial(
        "checkbox",
        1,
        R.raw.tutorial_complete_task,
        R.drawable.tutorial_complete_task_cover,
        R.string.video_guide_complete_title,
        R.string.video_guide_complete_detail,
        listOf(R.string.tag_task)
    ),
    VideoTutorial(
        "delete_task",
        1,
        R.raw.tutorial_delete_task,
        R.drawable.tutorial_delete_task_cover,
        R.string.video_guide_delete_title,
        R.string.video_guide_delete_detail,
        listOf(R.string.tag_task)
    ),
    VideoTutorial(
        "calendar_zoom",
        1,
        R.raw.tutorial_calendar_zoom,
        R.drawable.tutorial_calendar_zoom_cover,
        R.string.video_guide_calendar_zoom_title,
        R.string.video_guide_calendar_zoom_detail,
        listOf(R.string.tag_calendar)
    ),
    VideoTutorial(
        "calendar_drag_to_create",
        1,
        R.raw.tutorial_calendar_drag_to_create,
        R.drawable.tutorial_calendar_drag_to_create_cover,
        R.string.video_guide_calendar_drag_to_create_title,
        R.string.video_guide_calendar_drag_to_create_detail,
        listOf(R.string.tag_calendar, R.string.tag_plan, R.string.tag_task)
    ),
    VideoTutorial(
        "calendar_wheel_adjust_plan",
        1,
        R.raw.tutorial_calendar_wheel_adjust_plan,
        R.drawable.tutorial_calendar_wheel_adjust_plan_cover,
        R.string.video_guide_calendar_wheel_adjust_plan_title,
        R.string.video_guide_calendar_wheel_adjust_plan_detail,
        listOf(R.string.tag_calendar, R.string.tag_plan)
    ),
    VideoTutorial(
        "calendar_longpress_plan",
        1,
        R.raw.tutorial_calendar_longpress_plan,
        R.drawable.tutorial_calendar_longpress_plan_cover,
        R.string.video_guide_calendar_longpress_plan_title,
        R.string.video_guide_calendar_longpress_plan_detail,
        listOf(R.string.tag_calendar, R.string.tag_plan)
    ),
    VideoTutorial(
        "taskdetail_schedule",
        1,
        R.raw.tutorial_taskdetail_schedule,
        R.drawable.tutorial_taskdetail_schedule_cover,
        R.string.video_guide_taskdetail_schedule_title,
        R.string.video_guide_taskdetail_schedule_detail,
        listOf(R.string.tag_task)
    ),
    VideoTutorial(
        "taskdetail_priority",
        1,
        R.raw.tutorial_taskdetail_priority,
        R.drawable.tutorial_taskdetail_priority_cover,
        R.string.video_guide_taskdetail_priority_title,
        R.string.video_guide_taskdetail_priority_detail,
        listOf(R.string.tag_task, R.string.tag_priority)
    ),
    VideoTutorial(
        "weekview_drag",
        1,
        R.raw.tutorial_weekview_drag,
        R.drawable.tutorial_weekview_drag_cover,
        R.string.video_guide_weekview_drag_title,
        R.string.video_guide_weekview_drag_detail,
        listOf(R.string.tag_weekview, R.string.tag_schedule_task, R.string.tag_task)
    ),
    VideoTutorial(
        "planner_active",
        2,
        R.raw.tutorial_planner_active,
        R.drawable.tutorial_planner_active_cover,
        R.string.video_guide_planner_active_title,
        R.string.video_guide_planner_active_detail,
        listOf(R.string.tag_planner)
    ),
    VideoTutorial(
        "calendar_plan_color",
        1,
        R.raw.tutorial_calendar_plan_color,
        R.drawable.tutorial_calendar_plan_color_cover,
        R.string.video_guide_calendar_plan_color_title,
        R.string.video_guide_calendar_plan_color_detail,
        listOf(R.string.tag_plan, R.string.tag_calendar)
    ),
    VideoTutorial(
        "calendar_tap_empty",
        1,
        R.raw.tutorial_calendar_tap_empty,
        R.drawable.tutorial_calendar_tap_empty_cover,
        R.string.video_guide_calendar_tap_empty_title,
        R.string.video_guide_calendar_tap_empty_detail,
        listOf(R.string.tag_task, R.string.tag_calendar)
    ),
    VideoTutorial(
        "tasklist_order",
        1,
        R.raw.tutorial_tasklist_order,
        R.drawable.tutorial_tasklist_order_cover,
        R.string.video_guide_tasklist_order_title,
        R.string.video_guide_tasklist_order_detail,
        listOf(R.string.tag_task, R.string.tag_order)
    ),
    VideoTutorial(
        "tasklist_selection",
        1,
        R.raw.tutorial_tasklist_selection,
        R.drawable.tutorial_tasklist_selection_cover,
        R.string.video_guide_tasklist_selection_title,
        R.string.video_guide_tasklist_selection_detail,
        listOf(R.string.tag_task)
    ),
    VideoTutorial(
        "custom_homepage",
        1,
        R.raw.tutorial_custom_homepage,
        R.drawable.tutorial_custom_homepage_cover,
        R.string.video_guide_custom_homepage_title,
        R.string.video_guide_custom_homepage_detail,
        listOf(R.string.tag_custom)
    ),
    VideoTutorial(
        "example_use_plan",
        1,
        R.raw.tutorial_example_use_plan,
        R.drawable.tutorial_example_use_plan_cover,
        R.string.video_guide_example_use_plan_title,
        R.string.video_guide_example_use_plan_detail,
        listOf(R.string.tag_plan)
    )
)
