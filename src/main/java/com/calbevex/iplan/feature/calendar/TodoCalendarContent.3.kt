package com.calbevex.iplan.feature.calendar

import android.annotation.SuppressLint
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.calbevex.iplan.app.AppPreferences
import com.calbevex.iplan.app.CalendarRoute
import com.calbevex.iplan.app.CalendarRouteKind
import com.calbevex.iplan.data.CoreRepository
import com.calbevex.iplan.data.LocalDataStore
import com.calbevex.iplan.data.LocalEntity
import com.calbevex.iplan.ui.components.AppColorPalettes
import com.calbevex.iplan.ui.components.AppColorSelectionContentView
import com.calbevex.iplan.ui.components.AppIcon
import com.calbevex.iplan.ui.components.BottomSheetContainerState
import com.calbevex.iplan.ui.components.ButtonAction
import java.time.LocalDate
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Returns the store's error message, or null on success, matching the write block contract.
 */
private suspend fun LocalDataStore.planColorUpdate(planId: String, color: Int): String? {
    return updatePlanColor(planId = planId, colorArgb = color)
}

@SuppressLint("AutoboxingStateCreation")
@Composable
fun TodoCalendarContent(
    store: LocalDataStore,
    state: BottomSheetContainerState,
    preferences: AppPreferences,
    modifier: Modifier = Modifier,
    onOpenList: (String) -> Unit,
    onNavigateCalendar: (CalendarRoute) -> Unit,
    viewportTimeChangeToken: Int = 0,
    hidesStatusBar: Boolean = false,
    themeHandleVisible: Boolean = true,
) {
    var viewTopTime by remember { mutableLongStateOf(UserTimeUtilities.startOfDay()) }
    // Keyed on the store's viewport start, so a new start from the store discards any local offset
    // set by onViewportIdle.
    var viewStartOffset by remember(store.calendarViewport.start) {
        mutableDoubleStateOf(store.calendarViewport.start)
    }
    var viewportMoving by remember { mutableStateOf(false) }
    var selectedPlanId by remember { mutableStateOf<String?>(null) }
    var pendingPlanStamp by remember { mutableStateOf<Long?>(null) }
    var planWriting by remember { mutableStateOf(false) }
    var pendingPlanAction by remember { mutableStateOf<String?>(null) }
    var activeEntryId by remember { mutableStateOf<String?>(null) }
    var selectedColor by remember { mutableStateOf<Int?>(null) }
    var pendingColor by remember { mutableStateOf<Int?>(null) }
    var colorEntryId by remember { mutableStateOf<String?>(null) }
    var rangeEditing by remember { mutableStateOf(false) }
    var sheetOpen by remember { mutableStateOf(false) }
    var rangeStart by remember { mutableStateOf<Long?>(null) }
    var rangeEnd by remember { mutableStateOf<Long?>(null) }
    var creatingRange by remember { mutableStateOf(false) }
    var calendarView by remember { mutableStateOf<PlanCalendarView?>(null) }
    var notePagesJson by rememberSaveable { mutableStateOf("{}") }
    var writingKey by remember { mutableStateOf<String?>(null) }
    var writeError by remember { mutableStateOf<String?>(null) }
    var blankTapX by remember { mutableFloatStateOf(0f) }
    var blankTapY by remember { mutableFloatStateOf(0f) }
    var deltaSeconds by rememberSaveable { mutableLongStateOf(0L) }
    var calendarContainerMode by remember { mutableStateOf(LocalCalendarContainerMode.Diary) }
    val pendingRangeIds = remember { mutableSetOf<String>() }
    val calendarOptions = preferences.calendar

    // The snapshot is rebuilt only when baseKey changes. Edits that leave baseKey unchanged keep
    // showing the old plans and ranges.
    val calendarSnapshot = remember(store.baseKey) {
        store.calendarSnapshot()
    }

    // 写入统一入口：记录当前写入项，失败信息回写到 writeError。
    fun write(key: String, block: suspend CoreRepository.() -> String?) {
        // Set before the write begins. Failures are reported only through writeError.
        writingKey = key
        store.write(block) { message -> writeError = message }
    }

    fun saveRange(planId: String, range: CalendarRange, key: String? = null, entity: LocalEntity? = null) {
        // The plan id is marked pending before the write starts, so it is already recorded while
        // the write runs.
        pendingRangeIds.add(planId)
        write(key ?: "range") { store.updatePlanRange(planId, range, entity) }
    }

    val planSpan = selectedPlanId?.let { id -> calendarSnapshot.plansById[id] }
    val planEntity = selectedPlanId?.let { id -> store.allEntities.firstOrNull { it.id == id } }
    val listEntity = planSpan?.let { span -> store.allEntities.firstOrNull { it.id == span.listId } }
    val rangeSeed = planSpan?.range
    val colorSeed = listEntity?.color
    val planColor = colorSeed ?: 0
    // Reset whenever the selected plan's stored range changes, which drops any uncommitted drag
    // state.
    var currentRange by remember(rangeSeed) { mutableStateOf(rangeSeed) }

    val planContent: @Composable (Boolean) -> Unit = { interactionEnabled ->
        if (planEntity != null && listEntity != null && rangeSeed != null) {
            PlanEditContentView(
                title = listEntity.title,
                themeArgb = planColor or 0xFF000000.toInt(),
                range = rangeSeed,
                editingRange = currentRange,
                interactionEnabled = interactionEnabled,
                onChangeName = { pendingPlanAction = "rename" },
                onChangeColor = {
                    // 打开色板时以已确认的颜色为准，没有则取列表颜色。
                    val initial = pendingColor ?: colorSeed
                    selectedColor = initial
                    state.push(
                        title = "计划颜色",
                        actions = {
                            // 选中颜色有效且与打开时不同，才启用确定按钮。
                            ButtonAction(
                                title = appStrings.confirm,
                                icon = AppIcon.Check,
                                enabled = selectedColor != null && selectedColor != initial,
                                onClick = {
                                    val chosenColor = selectedColor
                                    if (chosenColor != null) {
                                        val planId = listEntity.id
                                        // Records the sheet entry that was on top when confirm was
                                        // pressed, tying the color write to that entry.
                                        colorEntryId = state.entries.lastOrNull()?.id
                                        // The color is written against the list's id rather than
                                        // the plan's, because the plan's color is read from its
                                        // list entity.
                                        write("color") { store.planColorUpdate(planId, chosenColor) }
                                    }
                                },
                            )
                        },
                        content = { enabled ->
                            AppColorSelectionContentView(
                                selectedColorArgb = selectedColor,
                                colors = AppColorPalettes.highlighter,
                                outlineAlpha = 0.6f,
                                interactionEnabled = enabled,
                                onSelectedColorChanged = { selectedColor = it },
                            )
                        },
                    )
                    activeEntryId = state.entries.last().id
                },
                onDelete = { pendingPlanAction = "delete" },
                onRangeChanged = { range -> currentRange = range },
                onCommitRange = { original, value ->
                    // 仅当仍是同一计划、原始范围未变且没有写入进行中时保存。
                    if (selectedPlanId == planEntity.id && original == rangeSeed && !planWriting) {
                        saveRange(
                            planId = planEntity.id,
                            range = value,
                            entity = planEntity,
                        )
                    }
                },
                onPanelChanged = { open ->
                    sheetOpen = false
                    rangeEditing = open
                },
            )
        }
    }

    // Pushes the edit sheet each time a plan becomes selected. The title is read from the
    // listEntity of that same composition and falls back to an empty string.
    LaunchedEffect(selectedPlanId) {
        if (selectedPlanId != null) {
            state.push(title = listEntity?.title.orEmpty(), content = planContent)
        }
    }

    // Back first cancels a pending blank-tap stamp. Otherwise, while the store is busy, back is
    // consumed and nothing happens.
    BackHandler {
        if (pendingPlanStamp != null) {
            pendingPlanStamp = null
        } else if (!store.busy) {
            state.dismiss()
        }
    }

    AndroidView(
        factory = { viewContext ->
            PlanCalendarView(viewContext).also { view ->
                calendarView = view
                // 备忘录分页位置按 JSON 保存，恢复到 View。
                view.restoreNotePages(
                    Json.decodeFromString<Map<String, Int>>(notePagesJson),
                )
                // Entries keep insertion order, and an existing noteId keeps its original place
                // when its page is overwritten, so the 72-entry trim always drops the
                // earliest-inserted ids first. Keys are stored as strings because JSON object keys
                // must be strings.
                view.onNotePageChanged = { noteId, page ->
                    // 只保留最近 72 条分页记录。
                    notePagesJson = Json.encodeToString(
                        (Json.decodeFromString<Map<String, Int>>(notePagesJson) + (noteId.toString() to page))
                            .entries
                            .toList()
                            .takeLast(72)
                            .associate { it.key to it.value },
                    )
                }
                view.onViewportChanged = { top, moving ->
                    viewTopTime = top
                    viewportMoving = moving
                }
                // The row count is persisted only once the viewport settles, not on every move.
                view.onViewportIdle = { viewport ->
                    viewStartOffset = viewport.start
                    preferences.updateCalendar(preferences.calendar.copy(rows = viewport.rows))
                }
                view.onItemClicked = { kind, id, keyTime ->
                    when (kind) {
                        CalendarItemKind.Task -> onOpenList(id)
                        // Plans missing from the snapshot are ignored. Otherwise the selection is
                        // cleared before navigating, so the edit sheet is not pushed for that
                        // plan.
                        CalendarItemKind.Plan -> {
                            calendarSnapshot.plansById[id]?.let { plan ->
                                selectedPlanId = null
                                onNavigateCalendar(CalendarRoute(kind = CalendarRouteKind.PlanTasks, listId = plan.listId, planId = id))
                            }
                        }
                        CalendarItemKind.Note -> onNavigateCalendar(CalendarRoute(kind = CalendarRouteKind.Note, pageId = id))
                        CalendarItemKind.Anniversary -> {
                            onNavigateCalendar(
                                CalendarRoute(
                                    kind = CalendarRouteKind.AnniversaryDay,
                                    dateKey = LocalDate.ofEpochDay(keyTime).toString(),
                                ),
                            )
                        }
                    }
                }
                // A blank tap first clears any plan selection. A new stamp is recorded only when
                // no sheet entry is open.
                view.onBlankClicked = { stamp, x, y ->
                    if (selectedPlanId != null) {
                        selectedPlanId = null
                    } else if (state.entries.isEmpty()) {
                        pendingPlanStamp = stamp
                        blankTapX = x
                        blankTapY = y
                    }
                }
                // Long-pressing a plan selects it and drops any pending blank-tap stamp, so the
                // two never coexist.
                view.onPlanLongPressed = { planId ->
                    selectedPlanId = planId
                    pendingPlanStamp = null
                }
                view.onCreateRange = { stamps ->
                    rangeStart = stamps.start
                    rangeEnd = stamps.end
                    creatingRange = true
                }
                // Drag edits from the view are saved without the entity and under the default
                // "range" key.
                view.onPlanRangeChanged = { planId, range ->
                    saveRange(
                        planId = planId,
                        range = range,
                    )
                }
                // 恢复保存的视口（起始位置 + 行数）。
                view.restoreViewport(CalendarViewport(start = viewStartOffset, rows = calendarOptions.rows))
            }
        },
        modifier = modifier,
        update = { view ->
            view.updateEntities(
                plans = calendarSnapshot.activePlans,
                settledPlans = calendarSnapshot.settledPlans,
                tasks = calendarSnapshot.tasks,
                notes = calendarSnapshot.notes,
                anniversaries = calendarSnapshot.anniversaries,
            )
            view.setDayContainerMode(calendarContainerMode == LocalCalendarContainerMode.Diary)
            view.setOffsetDeltaSeconds(deltaSeconds)
        },
    )
}
