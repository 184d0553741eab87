/*
 * Shows a native calendar view for the visible projects and turns its gestures into navigation,
 * plan creation and plan rescheduling. A snapshot for the view is built on a background dispatcher
 * from the core snapshot and handed to the view on each update, together with the selection, the
 * plan colour and any pending range preview. Every write goes through `write`, which stores a
 * fresh request id and a kind. An effect then waits for that id in the store's operation results,
 * consumes it and reacts by kind ("color", "date" or "create"). A selected plan opens an edit
 * sheet, and creating a plan runs from a pending range through an action sheet and a project
 * chooser to `createPlan`.
 */
package com.calbevex.iplan.feature.calendar

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.viewinterop.AndroidView
import com.calbevex.iplan.app.CalendarRoute
import com.calbevex.iplan.app.CalendarRouteKind
import com.calbevex.iplan.app.LocalAppPreferences
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.CoreRepository
import com.calbevex.iplan.data.LocalEntity
import com.calbevex.iplan.data.LocalCoreSnapshot
import com.calbevex.iplan.data.LocalDataStore
import com.calbevex.iplan.data.localDate
import com.calbevex.iplan.feature.todo.PlanActionDialogs
import com.calbevex.iplan.ui.components.AppColorPalettes
import com.calbevex.iplan.ui.components.AppColorSelectionContentView
import com.calbevex.iplan.ui.components.AppIcon
import com.calbevex.iplan.ui.components.BottomSheetAction
import com.calbevex.iplan.ui.components.BottomSheetActionView
import com.calbevex.iplan.ui.components.BottomSheetContainerView
import com.calbevex.iplan.ui.components.ButtonAction
import com.calbevex.iplan.ui.components.IPlanBottomSheet
import com.calbevex.iplan.ui.components.rememberBottomSheetContainerState
import com.calbevex.iplan.ui.components.date.DateSelectionData
import com.calbevex.iplan.ui.components.date.DateSelectionSheet
import java.time.DayOfWeek
import java.time.LocalDate
import java.util.UUID
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * `settingsRequest` and `todayRequest` act as counters: each new value that differs from the last
 * handled one opens settings or scrolls to today once. `onChrome` receives the visible week,
 * whether today is on screen, whether a plan is selected and whether settings are open.
 */
@Composable
fun TodoCalendarContent(
    store: LocalDataStore,
    settingsRequest: Int,
    todayRequest: Int,
    onChrome: (CalendarChrome) -> Unit,
    onOpen: (CalendarRoute) -> Unit,
    onTask: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val current = LocalCoreSnapshot.current
    val appPreferences = LocalAppPreferences.current
    val options = appPreferences.calendar
    val context = LocalContext.current
    // Projects of the planners that are currently shown; no selection means all of them.
    val projectIds = remember(current, store.selectedPlannerIds) {
        // With projects a and b and a selection of {b}, only b is kept. A null selection makes
        // `null != false` true, so every project passes, while an empty selection keeps none.
        current.get(CoreKind.Project)
            .map { it.id }
            .filter { id -> store.selectedPlannerIds?.contains(id) != false }
            .toSet()
    }
    // Epoch day of the first visible week, placed so that today sits in the middle rows.
    var visibleWeek by rememberSaveable {
        // Worked numbers: 4 rows give ceil(2) - 1 = 1 week back, 5 rows give ceil(2.5) - 1 = 2
        // weeks back, and 1 row gives 0. The value has no keys, so it is computed once; later
        // changes come only from the view's onVisibleWeekChanged callback.
        mutableLongStateOf(
            calendarWeek(LocalDate.now().toEpochDay(), options.firstWeekday) -
                (ceil(options.rows / 2f).toInt() - 1).coerceIn(0, 2) * 7,
        )
    }
    var ribbonWeek by rememberSaveable { mutableDoubleStateOf(visibleWeek.toDouble()) }
    var todayVisible by remember { mutableStateOf(true) }
    var selectedId by rememberSaveable { mutableStateOf<String?>(null) }
    var highlighted by rememberSaveable { mutableStateOf<Long?>(null) }
    var clickX by remember { mutableFloatStateOf(0f) }
    var clickY by remember { mutableFloatStateOf(0f) }
    // Handled counters are saved with the rest, so recreating the screen does not replay a
    // settings or today request that was already handled. A request value of 0 counts as already
    // handled.
    var handledSettingsRequest by rememberSaveable { mutableIntStateOf(0) }
    var handledTodayRequest by rememberSaveable { mutableIntStateOf(0) }
    var settingsOpen by rememberSaveable { mutableStateOf(false) }
    var planAction by rememberSaveable { mutableStateOf<String?>(null) }
    // `sheetPlanId` records which plan the sheet was last shown for, so that dismissing it clears
    // the selection only if that plan is still the selected one.
    val editSheet = rememberBottomSheetContainerState()
    var sheetPlanId by remember { mutableStateOf<String?>(null) }
    var editedStart by remember { mutableStateOf<Long?>(null) }
    var editedEnd by remember { mutableStateOf<Long?>(null) }
    // Keyed by `selectedId`, so switching to another plan drops any colour override left from the
    // previous one.
    var confirmedColor by remember(selectedId) { mutableStateOf<Int?>(null) }
    // `savingColorEntry` is the sheet entry a colour save belongs to, `colorEntry` is the palette
    // entry, and `pickedColor` is the palette's current choice.
    var savingColorEntry by remember { mutableStateOf<String?>(null) }
    var colorEntry by remember { mutableStateOf<String?>(null) }
    var pickedColor by remember { mutableStateOf<Int?>(null) }
    // null means the date sheet is closed, true edits the start and false edits the end.
    var datePicker by rememberSaveable { mutableStateOf<Boolean?>(null) }
    var dateAccepted by rememberSaveable { mutableStateOf(false) }
    var pendingStart by rememberSaveable { mutableStateOf<Long?>(null) }
    var pendingEnd by rememberSaveable { mutableStateOf<Long?>(null) }
    var chooseRangeAction by rememberSaveable { mutableStateOf(false) }
    var chooseProject by rememberSaveable { mutableStateOf(false) }
    var createProjectId by rememberSaveable { mutableStateOf<String?>(null) }
    // Only one tracked request exists at a time. Its kind decides how the result effect reacts.
    var requestId by rememberSaveable { mutableStateOf<String?>(null) }
    var requestKind by rememberSaveable { mutableStateOf<String?>(null) }
    var nativeView by remember { mutableStateOf<PlanCalendarView?>(null) }
    // Opaque state reported by the view and restored into a newly created view, so it survives
    // recreation.
    var viewState by rememberSaveable { mutableStateOf("{}") }
    // Incremented after each render has been posted to the view, so the tutorial looks for a
    // target only once the view has laid out.
    var calendarLayouts by remember { mutableIntStateOf(0) }

    val firstDay = LocalDate.ofEpochDay(visibleWeek)
    // Holidays are loaded for the years of the first visible day and of the day rows × 7 days
    // later. A first week near the end of a year with 5 rows reaches 35 days on, so both years are
    // covered.
    val holidays = calendarHolidays(
        options,
        firstDay.year,
        firstDay.plusDays(ceil(options.rows).toLong() * 7).year,
    )
    // Rows are pinned to 4 because these options are a key below. A rows-only change, such as one
    // reported by onRowsChanged, then leaves the key equal and does not rebuild the snapshot.
    val dataOptions = options.copy(rows = 4f)
    // Starts at null, which shows the progress indicator. Whenever a key changes, the snapshot is
    // rebuilt on Dispatchers.Default, and the old value stays in place until the new one is
    // assigned.
    val renderedState = produceState<CalendarSnapshot?>(null, current, projectIds, dataOptions, holidays) {
        value = withContext(Dispatchers.Default) {
            buildRenderedSnapshot(current, projectIds, dataOptions, holidays)
        }
    }
    val rendered = renderedState.value
    // A selected plan whose project is hidden resolves to null here, and the effect on `current`
    // then clears the selection.
    val selectedPlan = current.find(CoreKind.PeriodPlan, selectedId)
        ?.takeIf { it.text("project_id") in projectIds }
    val selectedTaskList = current.find(CoreKind.TaskList, selectedPlan?.text("task_list_id"))
    // Masking to 24 bits drops any alpha stored with the list colour.
    val selectedProjectColor = selectedTaskList?.number("color")?.toInt()?.and(0xffffff)
    // Order of precedence: the override confirmed in the palette, then the task list's colour,
    // then a fixed default.
    val confirmedProjectColor = confirmedColor ?: selectedProjectColor ?: 0xFFDB59
    val previewRange = selectedPlan?.let { plan ->
        val start = plan.number("start_at")?.localDate()?.toEpochDay()
        val end = plan.number("end_at")?.localDate()?.toEpochDay()
        // A plan whose end day is not after its start day gets no range, and then the edit sheet
        // renders no content for it.
        if (start != null && end != null && end > start) CalendarRange(start, end) else null
    }
    val busy = store.busy
    val accountBusy = store.accountBusy
    // The wheel preview is reset whenever the selection, the stored range, settings or either busy
    // flag changes. A finished write therefore drops the preview once the store stops being busy.
    var adjustedRange by remember(selectedId, previewRange, settingsOpen, busy, accountBusy) {
        mutableStateOf<CalendarRange?>(null)
    }

    // Ends the creation flow: it clears the pending range, closes both creation sheets and removes
    // the view's drag preview.
    fun clearCreating() {
        pendingStart = null
        pendingEnd = null
        chooseRangeAction = false
        chooseProject = false
        nativeView?.cancelPreview()
    }

    // Starts a tracked write unless the store is busy or the previous operation has not finished
    // yet. Each write gets a fresh id, and its result is looked up in operationResults under it.
    fun write(kind: String, action: suspend (CoreRepository) -> String?) {
        if (store.busy) return
        // While a result for the previous id is still stored and not yet consumed by the result
        // effect, the new write is dropped.
        requestId?.let { if (store.operationResults.containsKey(it)) return }
        val id = UUID.randomUUID().toString()
        requestKind = kind
        requestId = id
        store.writeTracked(id, action)
    }

    fun createPlan(projectId: String) {
        val start = pendingStart ?: return
        // The end is exclusive here and is passed through as it is.
        val end = pendingEnd ?: return
        // Kept so the create result can tell whether the new plan landed in a visible project.
        createProjectId = projectId
        write("create") { repository ->
            repository.createCalendarPlan(
                projectId = projectId,
                baseName = "新计划",
                color = listOf(0xF15151L, 0xF0950DL, 0xFFDB59L, 0x73B86DL, 0x72A5F3L, 0xC6DFC8L).random(),
                start = LocalDate.ofEpochDay(start),
                endExclusive = LocalDate.ofEpochDay(end),
            )
        }
    }

    // `expectedPlan` is passed to `schedulePlan` as it is. The action returns null, so the stored
    // result for this id is null, and the "date" handler does not read it.
    fun saveRange(planId: String, range: CalendarRange, kind: String = "range", expectedPlan: LocalEntity? = null) {
        // An unknown plan id does nothing, and plans outside the shown projects are never
        // rescheduled.
        val plan = store.snapshot.find(CoreKind.PeriodPlan, planId) ?: return
        if (plan.text("project_id") !in projectIds) return
        val taskListId = plan.text("task_list_id")
        // The range end is exclusive, the stored end date is inclusive: 19000 until 19003 is
        // stored as epoch days 19000 through 19002.
        write(kind) { repository ->
            repository.schedulePlan(
                listId = taskListId,
                planId = planId,
                start = LocalDate.ofEpochDay(range.start),
                endInclusive = LocalDate.ofEpochDay(range.end - 1),
                expectedPlan = expectedPlan,
            )
            null
        }
    }

    fun selectProjectForPlan() {
        // The range action sheet is closed before the plan is created or the project chooser
        // opens.
        chooseRangeAction = false
        // Exactly one visible project creates the plan directly. Zero or several projects open
        // the chooser instead.
        projectIds.singleOrNull()?.let(::createPlan) ?: run { chooseProject = true }
    }

    // Opens a new task, note or anniversary for [date]. A task gets the list of the one plan that
    // covers the day, if exactly one unarchived plan does.
    fun createAt(kind: CalendarRouteKind, date: Long) {
        // A plan covers `date` when start <= date < end. A plan from 10 until 13 covers days 10,
        // 11 and 12 but not 13, and two covering plans leave `listId` null.
        val plans = rendered?.plans?.filter { plan ->
            plan.start <= date && plan.end > date &&
                current.find(CoreKind.TaskList, plan.listId)?.flag("is_archived") != true
        }.orEmpty()
        // Clearing `highlighted` closes the day menu before navigation.
        highlighted = null
        onOpen(
            CalendarRoute(
                kind = kind,
                startDate = LocalDate.ofEpochDay(date).toString(),
                listId = plans.singleOrNull()?.listId.takeIf { kind == CalendarRouteKind.Task },
            ),
        )
    }

    // Opens a new task over the pending range; its end date is set only for more than one day.
    fun openCreatedRange() {
        // The range is read before `clearCreating` nulls it. Worked numbers: 100 until 101 is a
        // single day, so `endDate` stays null; 100 until 103 gives day 102 as `endDate`.
        val start = pendingStart
        val end = pendingEnd
        clearCreating()
        if (start == null || end == null) return
        onOpen(
            CalendarRoute(
                kind = CalendarRouteKind.Task,
                startDate = LocalDate.ofEpochDay(start).toString(),
                endDate = if (end - 1 > start) LocalDate.ofEpochDay(end - 1).toString() else null,
            ),
        )
    }

    // Routes a tap on a calendar item. A plan id missing from the rendered snapshot is ignored,
    // and a known plan is deselected before its task list opens.
    fun handleItemClick(kind: CalendarItemKind, id: String, day: Long) {
        when (kind) {
            CalendarItemKind.Task -> onTask(id)
            CalendarItemKind.Note -> onOpen(CalendarRoute(CalendarRouteKind.Note, entityId = id))
            CalendarItemKind.Plan -> {
                val plan = rendered?.plansById?.get(id) ?: return
                selectedId = null
                onOpen(CalendarRoute(CalendarRouteKind.PlanTasks, listId = plan.listId, planId = id))
            }
            CalendarItemKind.Anniversary -> onOpen(
                CalendarRoute(CalendarRouteKind.AnniversaryDay, startDate = LocalDate.ofEpochDay(day).toString()),
            )
        }
    }

    // Content of the edit sheet. It reads the selected plan, the colour and the preview each time
    // it is composed, and `interactionEnabled` comes from the sheet.
    val planContent: @Composable (Boolean) -> Unit = { interactionEnabled ->
        val plan = selectedPlan
        if (plan != null && selectedTaskList != null && previewRange != null) {
            PlanEditContentView(
                name = selectedTaskList.title,
                color = confirmedProjectColor or 0xFF000000.toInt(),
                range = previewRange,
                preview = adjustedRange,
                enabled = interactionEnabled && !store.busy,
                onRename = { planAction = "rename" },
                onColor = {
                    // The palette opens at the confirmed colour; confirm is on once another is
                    // picked.
                    val initial = confirmedProjectColor
                    pickedColor = initial
                    editSheet.push(
                        title = "计划颜色",
                        trailingAction = {
                            ButtonAction(
                                title = "确定",
                                icon = AppIcon.Check,
                                enabled = pickedColor != null && pickedColor != initial && !store.busy,
                            ) {
                                val chosen = pickedColor ?: return@ButtonAction
                                // Ties the colour write to the sheet entry on top when confirm was
                                // pressed; the colour is the plan's task list's.
                                savingColorEntry = editSheet.entries.lastOrNull()?.id
                                write("color") { it.savePlanColor(store, selectedTaskList.id, chosen) }
                            }
                        },
                    ) { enabled ->
                        AppColorSelectionContentView(
                            selectedColorRGB = pickedColor,
                            colors = AppColorPalettes.highlighter,
                            colorAlpha = CalendarPanelMetrics.PlanColorPreviewAlpha,
                            enabled = enabled,
                            onColorSelected = { pickedColor = it },
                        )
                    }
                    colorEntry = editSheet.entries.lastOrNull()?.id
                },
                onDelete = { planAction = "delete" },
                onPreview = { adjustedRange = it },
                onCommit = { before, after ->
                    // Saved only while it is still the same plan with the range the wheel started
                    // from.
                    if (selectedId == plan.id && before == previewRange) {
                        saveRange(plan.id, after, "date", plan)
                    }
                },
                // dateAccepted is reset before the sheet opens, so an earlier saved date cannot close it at once.
                onPickDate = { isStart -> dateAccepted = false; datePicker = isStart },
            )
        }
    }
    // The sheet holds a lambda that calls the latest `planContent`. Content passed to `show()` at
    // selection time therefore still renders later changes to the plan, colour and preview.
    val latestPlanContent by rememberUpdatedState(planContent)

    // Opening settings dismisses the sheet, but its dismiss callback keeps `selectedId` while
    // settings are open, so the sheet reopens for the same plan when settings close.
    LaunchedEffect(selectedId, settingsOpen) {
        if (selectedId != null && !settingsOpen) {
            sheetPlanId = selectedId
            editSheet.show("调整计划", content = { expanded -> latestPlanContent(expanded) })
        } else {
            editSheet.dismiss()
        }
    }
    // Entering settings also closes the day menu and abandons any creation in progress.
    LaunchedEffect(settingsRequest) {
        if (settingsRequest != handledSettingsRequest) {
            handledSettingsRequest = settingsRequest
            settingsOpen = true
            highlighted = null
            clearCreating()
        }
    }
    // Keyed on `nativeView` too, so a request made before the view exists is applied once the view
    // is created.
    LaunchedEffect(todayRequest, nativeView) {
        if (nativeView != null && todayRequest != handledTodayRequest) {
            handledTodayRequest = todayRequest
            nativeView?.returnToToday()
        }
    }
    // A change of selection closes the rename or delete dialog and the date sheet, and resets date
    // acceptance.
    LaunchedEffect(selectedId) {
        planAction = null
        datePicker = null
        dateAccepted = false
    }
    LaunchedEffect(visibleWeek, todayVisible, selectedId, settingsOpen) {
        onChrome(CalendarChrome(visibleWeek, todayVisible, selectedId != null, settingsOpen))
    }
    // On leaving composition, the view reference is dropped and the host gets a default chrome.
    DisposableEffect(Unit) {
        onDispose {
            nativeView = null
            onChrome(CalendarChrome())
        }
    }
    // When the data or the visible projects change, a selection whose plan vanished or was hidden
    // is cleared together with the view's preview.
    LaunchedEffect(current, projectIds) {
        if (selectedId != null && selectedPlan == null) {
            selectedId = null
            nativeView?.cancelPreview()
        }
    }
    // A plan scheduled elsewhere stays pending until the rendered snapshot contains it. The plan
    // is then selected and revealed, and the pending id is consumed, so it is handled once.
    LaunchedEffect(store.pendingPlanScheduleId, rendered) {
        val planId = store.pendingPlanScheduleId
        if (planId != null) {
            if (rendered?.plansById?.containsKey(planId) == true) {
                selectedId = planId
                nativeView?.revealPlan(planId)
                store.consumePlanSchedule()
            }
        }
    }
    val latestSavedColor by rememberUpdatedState(selectedProjectColor)
    // Once the list's saved colour changes, the local override is dropped and the stored colour
    // shows.
    LaunchedEffect(selectedProjectColor) {
        confirmedColor = null
    }
    // Runs when results change or a new request starts, and reacts only once the current id has a
    // result. That result is consumed and the id cleared before dispatching on the kind.
    LaunchedEffect(store.operationResults, requestId) {
        val id = requestId
        if (id != null && store.operationResults.containsKey(id)) {
            val result = store.operationResults[id]
            store.consumeOperation(id)
            requestId = null
            when (requestKind) {
                "color" -> {
                    // The colour result applies only if the sheet is still open and its top entry
                    // is the one confirm was pressed on. The palette is then popped. A result that
                    // does not parse as a number leaves no override.
                    if (result != null && editSheet.visible) {
                        if (editSheet.entries.lastOrNull()?.id == savingColorEntry) {
                            // A saved color equal to the list color needs no override.
                            confirmedColor = result.toIntOrNull()?.takeIf { it != latestSavedColor }
                            editSheet.pop()
                        }
                    }
                    savingColorEntry = null
                }
                "date" -> dateAccepted = true
                "create" -> {
                    clearCreating()
                    // The result is the new plan's id. It is selected only if its project is
                    // visible, because the chooser also lists hidden projects.
                    if (createProjectId in projectIds) {
                        selectedId = result
                    } else {
                        Toast.makeText(context, "已保存到未显示的计划本", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            // Any finished request removes the view's drag or wheel preview.
            nativeView?.cancelPreview()
        }
    }
    // A failed create clears the creation state only when neither creation sheet is open, so a
    // chooser still on screen survives the error.
    LaunchedEffect(store.error) {
        if (store.error != null) {
            nativeView?.cancelPreview()
            if (requestKind == "create" && !chooseRangeAction && !chooseProject) {
                clearCreating()
            }
        }
    }

    // Back first closes the day menu, then dismisses the plan sheet unless a write is running. It
    // is disabled while settings are open.
    BackHandler(enabled = !settingsOpen && (selectedId != null || highlighted != null)) {
        if (highlighted != null) {
            highlighted = null
        } else if (!store.busy) {
            editSheet.dismiss()
        }
    }

    Box(modifier.fillMaxSize()) {
        val snapshot = rendered
        Box(Modifier.matchParentSize()) {
            if (snapshot != null) {
                // The factory wires the callbacks that only set state, once. The update block
                // re-wires the callbacks that read projects, the snapshot or the selection, and
                // re-renders on every recomposition.
                AndroidView(
                    factory = { viewContext ->
                        PlanCalendarView(viewContext).also { view ->
                            nativeView = view
                            view.restoreState(viewState)
                            view.onStateChanged = { viewState = it }
                            view.onVisibleWeekChanged = { week, ribbon, isTodayVisible ->
                                visibleWeek = week
                                ribbonWeek = ribbon
                                todayVisible = isTodayVisible
                            }
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    onRelease = { it.release() },
                    update = { view ->
                        // Set on every update, so the callbacks see the current projects and
                        // snapshot.
                        view.onItemClicked = ::handleItemClick
                        view.onPlanLongPressed = { id -> selectedId = id }
                        // A blank tap while a plan is selected closes its sheet.
                        view.onBlankClicked = { _, _, _ -> if (selectedId != null && !store.busy) editSheet.dismiss() }
                        view.onDayLongPress = { day, x, y ->
                            clickX = x
                            clickY = y
                            highlighted = day
                        }
                        view.onCreateRange = { range ->
                            pendingStart = range.start
                            pendingEnd = range.end
                            chooseRangeAction = true
                        }
                        // Drag edits are saved without the expected plan, under the "range" kind.
                        view.onPlanRangeChanged = { id, range -> saveRange(id, range) }
                        view.onRowsChanged = { rows -> appPreferences.updateCalendar(appPreferences.calendar.copy(rows = rows)) }
                        // The colour being picked shows on the plan while its palette is on top.
                        val shownColor = pickedColor.takeIf { colorEntry != null && editSheet.entries.lastOrNull()?.id == colorEntry }
                        view.render(
                            snapshot,
                            options,
                            selectedId,
                            shownColor ?: confirmedProjectColor,
                            adjustedRange,
                            !store.busy && !chooseRangeAction && !chooseProject,
                        )
                        view.post { calendarLayouts += 1 }
                    },
                )
            }
            if (snapshot == null) {
                CircularProgressIndicator(Modifier.align(Alignment.Center))
            }
            // The day menu is anchored at the long-press point reported by the view.
            highlighted?.let { day ->
                Box(Modifier.offset { IntOffset(clickX.roundToInt(), clickY.roundToInt()) }) {
                    DropdownMenu(
                        expanded = true,
                        onDismissRequest = { highlighted = null },
                    ) {
                        DropdownMenuItem(
                            text = { Text("新建任务") },
                            onClick = {
                                highlighted = null
                                createAt(CalendarRouteKind.Task, day)
                            },
                        )
                        // A plan created from the day menu spans exactly that day, day until day +
                        // 1.
                        DropdownMenuItem(
                            text = { Text("新建计划") },
                            onClick = {
                                highlighted = null
                                pendingStart = day
                                pendingEnd = day + 1
                                selectProjectForPlan()
                            },
                        )
                        DropdownMenuItem(
                            text = { Text("新建纪念日") },
                            onClick = {
                                highlighted = null
                                createAt(CalendarRouteKind.Anniversary, day)
                            },
                        )
                        DropdownMenuItem(
                            text = { Text("新建日程") },
                            onClick = {
                                highlighted = null
                                createAt(CalendarRouteKind.Note, day)
                            },
                        )
                    }
                }
            }
        }
        // Dismissing the sheet stops the palette colour preview, and it clears the selection only
        // for the plan the sheet was opened for and only outside settings.
        BottomSheetContainerView(
            editSheet,
            false,
            !store.busy && !store.accountBusy && selectedPlan != null,
            appPreferences.paperColor.color,
        ) {
            colorEntry = null
            if (selectedId == sheetPlanId && !settingsOpen) {
                selectedId = null
            }
        }
        // Closing settings sets `settingsOpen` to false, which lets the selection effect reopen
        // the sheet.
        CalendarSettingsPanel(
            settingsOpen,
            options,
            appPreferences.paperColor.color,
            appPreferences::updateCalendar,
        ) { settingsOpen = false }
        // A tutorial target is sought only after a layout, with no settings, selection or write in
        // progress, and with at least one visible project.
        val tutorialTarget =
            if (calendarLayouts > 0 && !settingsOpen && selectedId == null && !store.busy && projectIds.isNotEmpty()) {
                nativeView?.tutorialTarget(options.tutorialStep)
            } else {
                null
            }
        // Steps below 4 are shown. Finishing a step stores the next one in preferences, so the
        // tutorial advances once per completion.
        if (tutorialTarget != null && options.tutorialStep < 4) {
            CalendarTutorialOverlay(options.tutorialStep, tutorialTarget) {
                appPreferences.updateCalendar(options.copy(tutorialStep = options.tutorialStep + 1))
            }
        }
    }

    // Shown after a range is dragged out. Dismissing it abandons the range.
    if (chooseRangeAction) {
        BottomSheetActionView(
            listOf(
                BottomSheetAction(
                    title = "新建计划",
                    subtitle = "将相关任务放进一个计划，逐项完成，向前推进",
                    onClick = ::selectProjectForPlan,
                ),
                BottomSheetAction(
                    title = "新建任务",
                    onClick = ::openCreatedRange,
                ),
                BottomSheetAction(
                    title = "取消",
                    onClick = ::clearCreating,
                ),
            ),
            ::clearCreating,
            !store.busy && !store.accountBusy,
        )
    }

    // Lists every project, hidden ones included; choosing a hidden one leads to the toast in the
    // create handler. Dismissing is ignored while a write runs.
    if (chooseProject) {
        IPlanBottomSheet("选择计划本", {
            if (!store.busy) {
                clearCreating()
            }
        }) {
            current.get(CoreKind.Project).forEach { project ->
                TextButton(
                    onClick = {
                        createPlan(project.id)
                    },
                    enabled = !store.busy,
                ) { Text(project.text("name").orEmpty()) }
            }
        }
    }

    // Handles rename and delete. Finishing clears the selection, which dismisses the edit sheet
    // through the selection effect.
    if (planAction != null && selectedPlan != null && selectedTaskList != null) {
        PlanActionDialogs(
            planAction!!,
            selectedTaskList.id,
            selectedPlan.id,
            selectedPlan.text("project_id"),
            store,
            onFinished = {
                planAction = null
                selectedId = null
            },
        )
    }

    if (datePicker != null && previewRange != null) {
        val isStart = datePicker == true
        // `previewRange` is non-null only when a plan is selected, so `selectedPlan` is non-null
        // here.
        val planId = selectedPlan!!.id
        // Rebuilt for each plan and side. The end picker shows the inclusive last day, so a range
        // from 100 until 103 opens at day 102.
        val selection = remember(planId, isStart) {
            DateSelectionData().apply {
                title = if (isStart) "开始日期" else "结束日期"
                showsClearButton = false
                firstDayOfWeek = DayOfWeek.of(options.firstWeekday)
                startDate = LocalDate.ofEpochDay(if (isStart) previewRange.start else previewRange.end - 1)
            }
        }
        DateSelectionSheet(
            selection,
            { picked ->
                val day = picked.startDate?.toEpochDay()
                val start = if (isStart) day else previewRange.start
                // The picked end day is made exclusive again: picking 105 for that range saves 100
                // until 106. An end on or before the start returns false and saves nothing.
                val end = if (isStart) previewRange.end else day?.plus(1)
                if (selectedId == planId && start != null && end != null && end > start &&
                    selectedPlan.text("project_id") in projectIds
                ) {
                    saveRange(planId, CalendarRange(start, end), "date", selectedPlan)
                    true
                } else {
                    false
                }
            },
            { datePicker = null },
            accepted = dateAccepted,
            enabled = !store.busy,
        )
    }
}
