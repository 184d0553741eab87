/*
 * A demo calendar screen that puts a PlanCalendarView inside Compose with one sample plan, one
 * task, two notes and one anniversary. Remembered state (options, plan range, colour, selection,
 * wheel preview) is built into a CalendarSnapshot that the AndroidView update block re-renders,
 * and the view's callbacks write changes back into that state. A LaunchedEffect keyed on the
 * selection and on settings visibility shows or dismisses the plan bottom sheet. The colour editor
 * pushes a second sheet entry, and its draft colour is previewed live on the calendar.
 */
package com.calbevex.iplan.feature.calendar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.calbevex.iplan.app.LocalAppPreferences
import com.calbevex.iplan.ui.components.AppColorPalettes
import com.calbevex.iplan.ui.components.AppColorSelectionContentView
import com.calbevex.iplan.ui.components.AppIcon
import com.calbevex.iplan.ui.components.BottomSheetContainerView
import com.calbevex.iplan.ui.components.ButtonAction
import com.calbevex.iplan.ui.components.rememberBottomSheetContainerState
import java.time.LocalDate
import java.time.ZonedDateTime

@Composable
fun CalendarGallerySamples(
    onToast: (String) -> Unit
) {
    // Captured once as an epoch day, so every sample date and the initial viewport stay anchored
    // to the first composition even if the date rolls over.
    val today = remember { LocalDate.now().toEpochDay() }
    var demoOptions by remember { mutableStateOf(CalendarOptions(rows = 4f)) }
    var selectedPlanId by remember { mutableStateOf<String?>(null) }
    var planRange by remember {
        // The end is exclusive, as the create toast's end - 1 shows: this covers seven days,
        // today-2 through today+4.
        mutableStateOf(CalendarRange(today - 2, today + 5))
    }
    var createRange by remember { mutableStateOf<CalendarRange?>(null) }
    val sheet = rememberBottomSheetContainerState()
    var planColor by remember { mutableIntStateOf(0xFFFFDB59.toInt()) }
    var draftColor by remember { mutableIntStateOf(0) }
    var sheetEntryId by remember { mutableStateOf<String?>(null) }
    var settingsVisible by remember { mutableStateOf(false) }
    // The remember keys recreate this state as null whenever the selection, the committed plan
    // range or settings visibility change, so a stale wheel preview never outlives a commit or a
    // closed sheet.
    var wheelRange by remember(selectedPlanId, planRange, settingsVisible) {
        mutableStateOf<CalendarRange?>(null)
    }
    // Rebuilt only when options, range or colour change; the task and notes keep the
    // first-captured today.
    val snapshot = remember(demoOptions, planRange, planColor) {
        CalendarSnapshot(
            plans = listOf(CalendarSpan("sample-plan", CalendarItemKind.Plan, "完成一次小旅行", planRange.start, planRange.end, planColor, completedTaskCount = 3, totalTaskCount = 6)),
            tasks = listOf(CalendarSpan("sample-task", CalendarItemKind.Task, "整理行李", today, today + 2, 0xFF72A5F3.toInt())),
            notes = mapOf(today to listOf(CalendarNote("sample-note", today, "把路上的小事记下来。", 0xFFF7E8AA.toInt(), 0.0), CalendarNote("sample-note-2", today, "向左滑动切换当天笔记。", 0xFFC6DFC8.toInt(), 1.0))),
            anniversaries = listOf(CalendarAnniversary("sample-anniversary", "出发纪念日", ZonedDateTime.now().plusDays(2), true)),
            options = demoOptions
        )
    }
    // The effect hands this lambda to sheet.show once, so the updated state lets that sheet keep
    // drawing with the current planColor, planRange and wheelRange without relaunching the effect.
    val currentPlanSheetContent by rememberUpdatedState<@Composable (Boolean) -> Unit> { contentInteractionEnabled ->
        PlanEditContentView(
            name = "完成一次小旅行",
            color = planColor,
            range = planRange,
            preview = wheelRange,
            enabled = contentInteractionEnabled,
            onRename = { onToast("演示重命名入口") },
            onColor = {
                val sourceColor = planColor and 0xFFFFFF
                draftColor = sourceColor
                sheet.push(
                    title = "计划颜色",
                    trailingAction = {
                        ButtonAction(
                            title = "保存",
                            icon = AppIcon.Check,
                            enabled = draftColor != sourceColor
                        ) {
                            // The colour stays in draft without alpha (0xFFFFDB59 and 0xFFFFFF
                            // gives 0xFFDB59) and is made opaque again on save, e.g. 0x72A5F3
                            // becomes 0xFF72A5F3; Save is enabled only when the draft differs from
                            // the source.
                            planColor = draftColor or 0xFF000000.toInt()
                            sheet.pop()
                        }
                    }
                ) { contentInteractionEnabled ->
                    AppColorSelectionContentView(
                        selectedColorRGB = draftColor,
                        colors = AppColorPalettes.highlighter,
                        colorAlpha = CalendarPanelMetrics.PlanColorPreviewAlpha,
                        enabled = contentInteractionEnabled,
                        onColorSelected = { draftColor = it }
                    )
                }
                sheetEntryId = sheet.entries.last().id
            },
            onDelete = { sheet.dismiss() },
            onPreview = { wheelRange = it },
            onCommit = { sourceRange, updatedRange ->
                if (planRange == sourceRange) {
                    // A commit applies only when its source still equals the current range, so a
                    // commit based on an older range is dropped.
                    planRange = updatedRange
                }
            },
            onPickDate = { onToast("演示选日入口") }
        )
    }
    // This effect relaunches only on selection or settings changes.
    LaunchedEffect(selectedPlanId, settingsVisible) {
        if (selectedPlanId != null && !settingsVisible) {
            sheet.show(title = "调整计划") { contentInteractionEnabled ->
                currentPlanSheetContent(contentInteractionEnabled)
            }
        } else {
            // The sheet is also dismissed while settings are open; the selection survives because
            // the sheet's onDismissed skips clearing it then, and closing settings relaunches this
            // effect to show the sheet again.
            sheet.dismiss()
        }
    }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        TextButton(onClick = { settingsVisible = !settingsVisible }) {
            Text(if (settingsVisible) "关闭显示设置" else "打开显示设置")
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(CalendarPanelMetrics.sampleHeight),
            contentAlignment = Alignment.TopStart
        ) {
            AndroidView(
                factory = { context ->
                    PlanCalendarView(context).apply {
                        onItemClicked = { kind, _, _ -> onToast("点击了演示 $kind") }
                        // Clearing the selection makes the effect dismiss the sheet.
                        onBlankClicked = { _, _, _ -> selectedPlanId = null; createRange = null }
                        onPlanLongPressed = { selectedPlanId = it }
                        onCreateRange = {
                            createRange = it
                            onToast("演示范围：${LocalDate.ofEpochDay(it.start)} 至 ${LocalDate.ofEpochDay(it.end - 1)}")
                        }
                        onPlanRangeChanged = { _, updated -> planRange = updated }
                        // The factory runs once, so the viewport opens one week before the value
                        // calendarWeek gives for today, and later firstWeekday changes do not move
                        // it.
                        val visibleWeekStart = calendarWeek(today, demoOptions.firstWeekday) - 7
                        restoreViewport(
                            CalendarViewport(
                                start = visibleWeekStart.toDouble(),
                                rows = demoOptions.rows
                            )
                        )
                    }
                },
                modifier = Modifier.matchParentSize(),
                update = { view ->
                    val activeItemColor = if (
                        sheet.visible &&
                        !settingsVisible &&
                        sheetEntryId != null &&
                        sheet.entries.lastOrNull()?.id == sheetEntryId
                    ) {
                        // Shown only while the colour entry pushed in onColor (its id saved in
                        // sheetEntryId) is the top sheet entry, so the calendar previews the
                        // unsaved colour.
                        draftColor
                    } else {
                        // With no colour preview, null is passed; the final render flag is true
                        // only when settings are closed and no wheel preview is active.
                        null
                    }
                    view.render(snapshot, demoOptions, selectedPlanId, activeItemColor, wheelRange, !settingsVisible && wheelRange == null)
                    view.createPreview = createRange
                },
                onRelease = { it.release() }
            )
            // The scrim is off, so the calendar behind the sheet stays visible.
            BottomSheetContainerView(
                state = sheet,
                showsScrim = false,
                background = LocalAppPreferences.current.paperColor.color,
                onDismissed = { if (!settingsVisible) selectedPlanId = null }
            )
            // Each change replaces demoOptions, which rebuilds the snapshot and re-renders the
            // view.
            CalendarSettingsPanel(
                visible = settingsVisible,
                options = demoOptions,
                background = LocalAppPreferences.current.paperColor.color,
                onChange = { demoOptions = it },
                onDismissed = { settingsVisible = false }
            )
        }
    }
}
