/*
 * Groups the callbacks a screen may invoke as plain function values, so one instance can be passed
 * down and each action is raised by calling its field. As a data class, instances compare equal
 * only when every lambda is the same reference.
 */
package com.calbevex.iplan.feature

import com.calbevex.iplan.app.CalendarRoute
import com.calbevex.iplan.app.Feature
import com.calbevex.iplan.app.PageId
import com.calbevex.iplan.app.PickerKind
import com.calbevex.iplan.app.PickerResult

data class ScreenActions(
    val back: () -> Unit,
    val openPage: (PageId) -> Unit,
    val openFeature: (Feature) -> Unit,
    val choose: (PickerKind, String, String) -> Unit,
    val openTask: (String) -> Unit,
    val createTask: (String?) -> Unit,
    val weekMore: (String?, String) -> Unit,
    val editRemark: (PageId, String?, String) -> Unit,
    val readRemark: () -> String,
    val finishPicker: (PickerResult) -> Unit,
    val openPlanner: () -> Unit,
    val openEntity: (PageId, String?) -> Unit,
    val openCalendar: (CalendarRoute) -> Unit,
    val createNote: (String?) -> Unit,
    val restoreNoteVersion: (String, String) -> Unit,
    val openHabitGoalDraft: (String) -> Unit,
)
