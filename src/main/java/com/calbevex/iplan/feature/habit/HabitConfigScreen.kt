/*
 * Lets the user create a new habit or configure an existing one: its name, its color, and which of
 * the three HabitSection functions it uses, along with their goals and metrics. In create mode (id
 * is null), every edit stays in saveable pending state. Goal drafts come back as JSON through
 * PickerResult, and nothing reaches the store until the create action starts a tracked write. In
 * edit mode, each change is written at once, and the color is shown optimistically while its write
 * runs. The screen, its name dialog and its sheet only accept input while habitConfigWritable is
 * true. Tracked writes are matched to their completion by a UUID request key that is checked in
 * operationResults.
 */
package com.calbevex.iplan.feature.habit

import android.icu.text.Collator
import android.icu.text.RuleBasedCollator
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calbevex.iplan.R
import com.calbevex.iplan.app.LocalAppPreferences
import com.calbevex.iplan.app.PageId
import com.calbevex.iplan.app.PickerResult
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.LocalCoreSnapshot
import com.calbevex.iplan.data.LocalDataStore
import com.calbevex.iplan.data.LocalDataStoreOwner
import com.calbevex.iplan.data.LocalEntity
import com.calbevex.iplan.feature.ScreenActions
import com.calbevex.iplan.ui.components.AppColorSelectionContentView
import com.calbevex.iplan.ui.components.AppIcon
import com.calbevex.iplan.ui.components.BottomSheetContainerView
import com.calbevex.iplan.ui.components.ButtonAction
import com.calbevex.iplan.ui.components.CenterActionDialog
import com.calbevex.iplan.ui.components.CenterDialogAction
import com.calbevex.iplan.ui.components.CenterInputDialog
import com.calbevex.iplan.ui.components.CommonTopBar
import com.calbevex.iplan.ui.components.IPlanDimensions
import com.calbevex.iplan.ui.components.ItemDivider
import com.calbevex.iplan.ui.components.SuperItemGroup
import com.calbevex.iplan.ui.components.SuperItemRow
import com.calbevex.iplan.ui.components.SuperItemType
import com.calbevex.iplan.ui.components.pageWindowInsets
import com.calbevex.iplan.ui.components.rememberBottomSheetContainerState
import com.calbevex.iplan.ui.theme.IPlanColors
import java.time.LocalDate
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

/**
 * An RGB value with no alpha byte. It is used for new habits and for any stored habit that has no
 * "color" number.
 */
private const val ConfigDefaultColor = 0x43B244
private val ConfigInset = 16.dp
private val ConfigTop = 24.dp
private val ConfigBottom = 40.dp
private val ConfigSectionGap = 16.dp
private val ConfigTabHeight = 68.dp
private val ConfigTabInset = 3.dp
private val ConfigTrackShape = RoundedCornerShape(16.dp)
private val ConfigSelectionShape = RoundedCornerShape(14.dp)
private val ConfigTrackColor = Color.Black.copy(alpha = 0.05f)
private val ConfigTabTitleTop = 7.dp
private val ConfigTabTitleInset = 2.dp
private val ConfigTabTitleSize = 18.sp
private val ConfigTabMinimumTitleSize = 14.5.sp
private val ConfigBadgeGap = 3.dp
private val ConfigBadgeWidth = 32.dp
private val ConfigBadgeHeight = 18.dp
private val ConfigBadgeShape = RoundedCornerShape(5.dp)
private val ConfigBadgeSize = 11.sp
private val ConfigBadgeOn = Color(0xFFE7A253)
private val ConfigBadgeOff = Color(0xFFAAAAAA)
private val ConfigAddGoalSize = 16.sp

// Habit settings may only be changed while the store is idle and in a healthy state.
val LocalDataStore.habitConfigWritable: Boolean
    get() = !busy && !accountBusy && !loading && refreshError == null

/**
 * Maps each section to its tab label. The exhaustive when means a new HabitSection entry will not
 * compile until it is mapped here and in configSwitchTitle.
 */
private val HabitSection.configTabTitle: Int
    get() = when (this) {
        HabitSection.CheckIn -> R.string.habit_detail_checkin_title
        HabitSection.Timer -> R.string.habit_detail_focus_title
        HabitSection.Metric -> R.string.habit_detail_metric_tab_title
    }

/**
 * Maps each section to the title of the toggle row that turns that function on or off.
 */
private val HabitSection.configSwitchTitle: Int
    get() = when (this) {
        HabitSection.CheckIn -> R.string.habit_checkin_action
        HabitSection.Timer -> R.string.habit_focus_function
        HabitSection.Metric -> R.string.habit_custom_metric_function
    }

/**
 * A null id means create mode. result carries goal-draft edits from the goal editor, and consume
 * must be called once a result is handled so it is not applied twice.
 */
@Composable
fun HabitConfigScreen(
    id: String?,
    actions: ScreenActions,
    result: PickerResult?,
    consume: () -> Unit,
) {
    val store = LocalDataStoreOwner.current
    val snapshot = LocalCoreSnapshot.current
    val preferences = LocalAppPreferences.current
    val habit = snapshot.find(CoreKind.Habit, id)
    val pageTitle = stringResource(
        if (id == null) R.string.habit_config_create_title else R.string.habit_config_title,
    )
    // An id that no longer resolves, for example after the habit is deleted, shows only a top bar
    // with a back button, and no state is remembered.
    if (id != null && habit == null) {
        CommonTopBar(pageTitle, onBack = actions.back)
        return
    }
    val pendingName = rememberSaveable { mutableStateOf("") }
    val pendingColor = rememberSaveable { mutableIntStateOf(ConfigDefaultColor) }
    val pendingCheckIn = rememberSaveable { mutableStateOf(true) }
    val pendingTimer = rememberSaveable { mutableStateOf(true) }
    val pendingMetric = rememberSaveable { mutableStateOf(false) }
    // The draft goals are held as a JSON string because rememberSaveable needs a saveable value.
    // The decoded list is rebuilt only when the string changes.
    val pendingGoalsJson = rememberSaveable { mutableStateOf("[]") }
    val pendingGoals = remember(pendingGoalsJson.value) {
        Json.decodeFromString<List<LocalEntity>>(pendingGoalsJson.value)
    }
    // Only drafts use picker results, because a saved habit's goals live in the store. A saved
    // goal replaces the entry with the same id or is appended: with [A, B], a saved B' gives [A,
    // B'], while a new C gives [A, B, C]. For a delete, result.value is the goal id. Unknown
    // request ids return without calling consume.
    LaunchedEffect(result) {
        if (id != null || result == null) {
            return@LaunchedEffect
        }
        val nextGoals = when (result.requestId) {
            "habit-goal-draft-saved" -> {
                val goal = Json.decodeFromString<LocalEntity>(result.value)
                val index = pendingGoals.indexOfFirst { it.id == goal.id }
                if (index < 0) {
                    pendingGoals + goal
                } else {
                    pendingGoals.toMutableList().also { it[index] = goal }
                }
            }
            "habit-goal-draft-deleted" -> pendingGoals.filterNot { it.id == result.value }
            else -> return@LaunchedEffect
        }
        pendingGoalsJson.value = Json.encodeToString(nextGoals)
        consume()
    }
    val inputEnabled = store.habitConfigWritable
    // The empty handler swallows the system back gesture while the store is busy. The top-bar back
    // is separately gated by inputEnabled.
    BackHandler(enabled = store.busy) {}

    val currentName = habit?.title ?: pendingName.value
    // The color is stored as a number field and narrowed to an Int RGB value.
    val confirmedColor = habit?.number("color")?.toInt() ?: ConfigDefaultColor
    // optimisticColor is a pick that has not been sent yet. savingColor is a pick that was sent to
    // the store. Both are keyed by id, so they reset for another habit.
    val optimisticColor = rememberSaveable(id) { mutableStateOf<Int?>(null) }
    val savingColor = rememberSaveable(id) { mutableStateOf<Int?>(null) }
    // Writes a freshly picked color of an existing habit to the store.
    LaunchedEffect(optimisticColor.value, savingColor.value, inputEnabled) {
        if (id == null || !inputEnabled) {
            return@LaunchedEffect
        }
        val target = optimisticColor.value
        if (target != null) {
            optimisticColor.value = null
            if (target != confirmedColor) {
                savingColor.value = target
                store.write { repository ->
                    repository.patchHabitColor(id, target)
                }
            }
        } else {
            savingColor.value = null
        }
    }
    // The display prefers the pending pick, then the color being written, then the stored value,
    // so the swatch does not flash back during a write.
    val shownColor = if (id == null) {
        pendingColor.value
    } else {
        optimisticColor.value ?: savingColor.value ?: confirmedColor
    }
    // Gives every section an on/off value: a saved habit reads it from its entity flag, and a
    // draft reads it from its pending state. The tabs and getValue below rely on all entries being
    // present.
    val savedFunctions = HabitSection.entries.associateWith { section ->
        if (habit != null) {
            habit.flag(section.flag)
        } else {
            when (section) {
                HabitSection.CheckIn -> pendingCheckIn.value
                HabitSection.Timer -> pendingTimer.value
                HabitSection.Metric -> pendingMetric.value
            }
        }
    }
    var selectedSection by rememberSaveable(id) { mutableStateOf(HabitSection.CheckIn) }
    var showNameDialog by rememberSaveable(id) { mutableStateOf(false) }
    var showDeleteConfirm by rememberSaveable(id) { mutableStateOf(false) }
    // The create error is not keyed by id, unlike the other dialog flags.
    var createError by rememberSaveable { mutableStateOf<String?>(null) }
    var metricId by rememberSaveable(id) { mutableStateOf<String?>(null) }
    val colorSheet = rememberBottomSheetContainerState()
    val emptyErrorText = stringResource(R.string.name_can_not_be_empty)
    val duplicateErrorText = stringResource(R.string.name_already_exists)
    val colorSheetTitle = stringResource(R.string.habit_config_color)
    val doneTitle = stringResource(R.string.habit_config_action_save)
    // Lists the titles of every other habit. The current id is excluded, so keeping a habit's own
    // name is never a duplicate.
    val reservedTitles = remember(snapshot, id) {
        snapshot.get(CoreKind.Habit).filter { it.id != id }.map { it.title }.toSet()
    }
    // Read on every composition, so goal cards follow the date as the screen recomposes.
    val today = LocalDate.now()

    // Saved across recreation so that a create started before a configuration change can still be
    // matched in operationResults afterwards.
    val createRequest = rememberSaveable { UUID.randomUUID().toString() }
    val created = store.operationResults.containsKey(createRequest)
    // Once the tracked create has a result, it is consumed so it is not handled again, and the
    // screen closes.
    LaunchedEffect(created) {
        if (created) {
            store.consumeOperation(createRequest)
            actions.back()
        }
    }
    // Create validation trims the name first. An empty result is rejected. A name found in
    // reservedTitles by exact, case-sensitive match is rejected too: "  Run " becomes "Run", which
    // clashes with an existing "Run" but not with "run". The button is also disabled once created,
    // so it cannot create a second time while the screen closes.
    val leadingAction = if (id == null) {
        ButtonAction(
            title = stringResource(R.string.habit_config_action_create),
            icon = AppIcon.Check,
            enabled = inputEnabled && !created,
            onClick = {
                val trimmed = pendingName.value.trim()
                when {
                    trimmed.isEmpty() -> createError = emptyErrorText
                    trimmed in reservedTitles -> createError = duplicateErrorText
                    else -> {
                        // All five fields are written together, with the three flags taken from
                        // the draft toggles.
                        val fields = mapOf(
                            "title" to JsonPrimitive(trimmed),
                            "color" to JsonPrimitive(pendingColor.value),
                            HabitSection.CheckIn.flag to JsonPrimitive(pendingCheckIn.value),
                            HabitSection.Timer.flag to JsonPrimitive(pendingTimer.value),
                            HabitSection.Metric.flag to JsonPrimitive(pendingMetric.value),
                        )
                        // Draft goals are handed over in the same repository call as the new
                        // habit's fields.
                        store.writeTracked(createRequest) { repository ->
                            repository.createHabitWithDraftGoals(fields, pendingGoals)
                        }
                    }
                }
            },
        )
    } else {
        ButtonAction(
            title = stringResource(R.string.habit_config_action_delete),
            icon = AppIcon.Trash,
            enabled = inputEnabled,
            destructive = true,
            onClick = { showDeleteConfirm = true },
        )
    }
    Column(Modifier.fillMaxSize().background(preferences.paperColor.color).pageWindowInsets()) {
        CommonTopBar(
            pageTitle,
            onBack = { if (inputEnabled) actions.back() },
            actions = listOf(leadingAction),
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = ConfigInset, top = ConfigTop, end = ConfigInset, bottom = ConfigBottom),
            verticalArrangement = Arrangement.spacedBy(ConfigSectionGap),
        ) {
            SuperItemGroup {
                SuperItemRow(
                    title = stringResource(R.string.habit_config_name),
                    type = SuperItemType.RightTextWithArrow(currentName) { showNameDialog = true },
                    enabled = inputEnabled,
                )
                ItemDivider()
                SuperItemRow(
                    title = colorSheetTitle,
                    type = SuperItemType.ColorWithArrow(Color(shownColor.toLong() or 0xFF000000)) {
                        // The sheet content reads store.snapshot when it runs instead of the
                        // snapshot captured in this composition.
                        colorSheet.show(colorSheetTitle) { interactive ->
                            AppColorSelectionContentView(
                                selectedColorRGB = if (id == null) {
                                    pendingColor.value
                                } else {
                                    optimisticColor.value ?: savingColor.value
                                        ?: store.snapshot.find(CoreKind.Habit, id)?.number("color")?.toInt()
                                        ?: ConfigDefaultColor
                                },
                                enabled = interactive,
                            ) { selected ->
                                if (id == null) {
                                    pendingColor.value = selected
                                } else {
                                    optimisticColor.value = selected
                                }
                            }
                        }
                    },
                )
            }
            HabitConfigFunctionTabs(
                selected = selectedSection,
                enabled = savedFunctions,
                onSelect = { selectedSection = it },
            )
            // The on/off state of the selected tab decides which extra rows appear below.
            val enabled = savedFunctions.getValue(selectedSection)
            Column(verticalArrangement = Arrangement.spacedBy(ConfigSectionGap)) {
                // Takes the locale from the current configuration, so the metric order follows a
                // change of locale.
                val locale = LocalConfiguration.current.locales[0]
                val metrics = remember(snapshot, id, locale) {
                    if (id == null) {
                        emptyList()
                    } else {
                        // Numeric collation sorts digit runs by value, so "Weight 2" comes before
                        // "Weight 10". Ties on name fall back to id, which keeps the order stable.
                        // Drafts have no metrics.
                        val collator = Collator.getInstance(locale) as RuleBasedCollator
                        collator.setNumericCollation(true)
                        snapshot.related(CoreKind.HabitMetric, "habit_id", id).sortedWith(
                            compareBy<LocalEntity, String?>(collator) { it.text("name") }.thenBy { it.id },
                        )
                    }
                }
                SuperItemGroup {
                    SuperItemRow(
                        title = stringResource(selectedSection.configSwitchTitle),
                        type = SuperItemType.Toggle(enabled) { value ->
                            if (id == null) {
                                when (selectedSection) {
                                    HabitSection.CheckIn -> pendingCheckIn.value = value
                                    HabitSection.Timer -> pendingTimer.value = value
                                    HabitSection.Metric -> pendingMetric.value = value
                                }
                            } else if (inputEnabled) {
                                val fields = mapOf(selectedSection.flag to JsonPrimitive(value))
                                fun writeFlag() {
                                    store.write { repository -> repository.saveHabitFields(id, fields) }
                                }
                                // If this habit's timer is running and the Timer function is being
                                // turned off, the flag write is passed to toggleHabitTimer as its
                                // follow-up instead of being written directly.
                                if (selectedSection == HabitSection.Timer &&
                                    !value &&
                                    store.runningHabit?.habitId == id
                                ) {
                                    store.toggleHabitTimer(id, ::writeFlag)
                                } else {
                                    writeFlag()
                                }
                            }
                        },
                        enabled = inputEnabled || id == null,
                    )
                    // An "add goal" row shown only when the check-in function is on.
                    if (enabled && selectedSection == HabitSection.CheckIn) {
                        ItemDivider()
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(IPlanDimensions.rowHeight)
                                .clickable(enabled = inputEnabled, role = Role.Button) {
                                    // A draft opens the goal draft editor with an empty payload,
                                    // which means a new goal. A saved habit opens GoalEditor with
                                    // the habit id.
                                    if (id == null) {
                                        actions.openHabitGoalDraft("")
                                    } else {
                                        actions.openEntity(PageId.GoalEditor, id)
                                    }
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                stringResource(R.string.habit_goal_add),
                                color = IPlanColors.actionBlue,
                                style = TextStyle(fontSize = ConfigAddGoalSize, fontWeight = FontWeight.Medium),
                            )
                        }
                    }
                    // Metrics are listed only for saved habits, because they are found through
                    // their habit_id relation.
                    if (enabled && selectedSection == HabitSection.Metric && id != null) {
                        for (metric in metrics) {
                            ItemDivider()
                            // Tapping a metric stores its id, which opens the edit view near the
                            // end of this function.
                            SuperItemRow(
                                title = metric.text("name"),
                                type = SuperItemType.RightTextWithArrow(metric.text("unit")) { metricId = metric.id },
                                enabled = inputEnabled,
                            )
                        }
                        ItemDivider()
                        val addMetricTitle = stringResource(R.string.habit_metric_add)
                        SuperItemRow(
                            title = addMetricTitle,
                            type = SuperItemType.RightTextWithArrow(onClick = {
                                colorSheet.showHabitConfigMetricCreate(id, addMetricTitle, doneTitle, store)
                            }),
                            enabled = inputEnabled,
                        )
                    }
                }
                // Goal cards come from the store for a saved habit and from the pending list for a
                // draft, and the card mode follows the same split.
                if (enabled && selectedSection == HabitSection.CheckIn) {
                    val goals = if (id != null) snapshot.related(CoreKind.HabitGoal, "habit_id", id) else pendingGoals
                    val cardGoals = habitCardGoals(
                        goals,
                        store.repository,
                        snapshot.revision,
                        today,
                        preferences.calendar.firstWeekday,
                        if (id == null) HabitGoalCardMode.Draft else HabitGoalCardMode.Configuration,
                    )
                    for (goal in cardGoals) {
                        HabitDetailGoalCard(goal, today) {
                            if (id == null) {
                                // A draft goal is re-encoded to JSON for the editor. Its edited
                                // version returns through the picker-result effect above.
                                actions.openHabitGoalDraft(Json.encodeToString(goal.goal))
                            } else {
                                actions.openEntity(PageId.GoalEditor, goal.goal.id)
                            }
                        }
                    }
                }
            }
        }
    }
    // Placed after the page column so the sheet is drawn on top of it.
    BottomSheetContainerView(state = colorSheet, background = preferences.paperColor.color)
    if (showNameDialog) {
        // For a draft, the dialog only reports the chosen name back through onDraftChanged. For a
        // saved habit, it renames through the store itself.
        HabitConfigNameDialog(
            id = id,
            title = currentName,
            otherTitles = reservedTitles,
            writable = inputEnabled,
            onDismiss = { showNameDialog = false },
            onDraftChanged = { pendingName.value = it },
        )
    }
    if (showDeleteConfirm && id != null) {
        CenterActionDialog(
            title = stringResource(R.string.habit_delete_confirm_title),
            message = stringResource(R.string.habit_delete_confirm_message),
            actions = listOf(
                CenterDialogAction(stringResource(R.string.habit_config_action_delete), destructive = true) {
                    // The dialog is hidden before any write starts. If this habit's timer is
                    // running, removal is passed to toggleHabitTimer as its follow-up. Otherwise
                    // it is written directly, with actions.back given to store.write.
                    showDeleteConfirm = false
                    val removeHabit: () -> Unit = {
                        store.write(actions.back) { repository -> repository.removeHabit(id) }
                    }
                    if (store.runningHabit?.habitId == id) {
                        store.toggleHabitTimer(id, removeHabit)
                    } else {
                        removeHabit()
                    }
                },
                CenterDialogAction(stringResource(R.string.habit_config_action_cancel)) {
                    showDeleteConfirm = false
                },
            ),
            onDismiss = { showDeleteConfirm = false },
            enabled = inputEnabled,
        )
    }
    // The metric edit view is shown while metricId resolves in the snapshot. Its close callback
    // clears metricId.
    snapshot.find(CoreKind.HabitMetric, metricId)?.let { metric ->
        HabitConfigMetricEdit(metric, inputEnabled) { metricId = null }
    }
    // Shows validation errors from the create action until OK is tapped or the dialog is
    // dismissed.
    createError?.let { message ->
        AlertDialog(
            onDismissRequest = { createError = null },
            confirmButton = {
                TextButton(onClick = { createError = null }) {
                    Text(stringResource(android.R.string.ok))
                }
            },
            text = { Text(message) },
        )
    }
}

/**
 * A name dialog used for both drafts and renames. The draft text is seeded once from title and
 * then survives recreation. A rename is a tracked write under its own request key, and the dialog
 * closes only when that key shows up in operationResults.
 */
@Composable
private fun HabitConfigNameDialog(
    id: String?,
    title: String,
    otherTitles: Set<String>,
    writable: Boolean,
    onDismiss: () -> Unit,
    onDraftChanged: (String) -> Unit,
) {
    val store = LocalDataStoreOwner.current
    var draft by rememberSaveable { mutableStateOf(title) }
    val request = rememberSaveable { UUID.randomUUID().toString() }
    val saved = store.operationResults.containsKey(request)
    LaunchedEffect(saved) {
        if (saved) {
            store.consumeOperation(request)
            onDismiss()
        }
    }
    val dialogTitle = stringResource(
        if (id == null) R.string.habit_config_create_title else R.string.habit_rename_title,
    )
    val subtitle = if (id == null) null else stringResource(R.string.habit_rename_subtitle)
    val placeholder = stringResource(
        if (id == null) R.string.habit_config_name_placeholder else R.string.habit_name_placeholder,
    )
    // A duplicate is a trimmed draft that matches another habit's title and is not the current
    // title. With otherTitles {"Read"} and title "Walk", " Read " shows the error, while "Walk"
    // does not.
    val error = if (draft.trim() in otherTitles && draft.trim() != title) {
        stringResource(R.string.name_already_exists)
    } else {
        null
    }
    // The Boolean after the error is true while the store is not writable or once the rename has
    // finished.
    CenterInputDialog(
        dialogTitle,
        draft,
        placeholder,
        error,
        !writable || saved,
        { draft = it },
        {
            // In create mode, the trimmed name goes back to the screen's pending state and the
            // dialog closes at once. In edit mode, it stays open until the tracked patch
            // completes.
            val trimmed = draft.trim()
            if (id == null) {
                onDraftChanged(trimmed)
                onDismiss()
            } else {
                store.writeTracked(request) { repository ->
                    repository.patchHabitTitle(id, trimmed)
                }
            }
        },
        onDismiss,
        true,
        confirmText = stringResource(R.string.habit_config_action_save),
        subtitle = subtitle,
    )
}

/**
 * One equal-width tab per HabitSection entry, with the selected one on a white background. Each
 * tab has an ON/OFF badge taken from enabled. getValue requires the map to cover every entry,
 * which associateWith in the caller guarantees. selectableGroup and Role.Tab expose the row as a
 * tab set to accessibility services.
 */
@Composable
private fun HabitConfigFunctionTabs(
    selected: HabitSection,
    enabled: Map<HabitSection, Boolean>,
    onSelect: (HabitSection) -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(ConfigTabHeight)
            .clip(ConfigTrackShape)
            .background(ConfigTrackColor)
            .padding(ConfigTabInset)
            .selectableGroup(),
    ) {
        for (section in HabitSection.entries) {
            val isSelected = selected == section
            val isOn = enabled.getValue(section)
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clip(ConfigSelectionShape)
                    .background(if (isSelected) Color.White else Color.Transparent)
                    .selectable(selected = isSelected, role = Role.Tab, onClick = { onSelect(section) })
                    .padding(top = ConfigTabTitleTop),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The title shrinks in steps from 18 sp down to 14.5 sp to fit the tab width, and
                // is cut with an ellipsis only below that size.
                BasicText(
                    text = stringResource(section.configTabTitle),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = ConfigTabTitleInset),
                    style = TextStyle(
                        color = if (isSelected) habitCardInk else habitCardMuted,
                        fontSize = ConfigTabTitleSize,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    ),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    autoSize = TextAutoSize.StepBased(
                        minFontSize = ConfigTabMinimumTitleSize,
                        maxFontSize = ConfigTabTitleSize,
                    ),
                )
                Spacer(Modifier.height(ConfigBadgeGap))
                // The badge is a fixed-size pill whose color depends only on whether the function
                // is on, not on which tab is selected.
                Box(
                    modifier = Modifier
                        .size(ConfigBadgeWidth, ConfigBadgeHeight)
                        .background(if (isOn) ConfigBadgeOn else ConfigBadgeOff, ConfigBadgeShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        if (isOn) "ON" else "OFF",
                        color = Color.White,
                        style = TextStyle(fontSize = ConfigBadgeSize, fontWeight = FontWeight.Medium),
                    )
                }
            }
        }
    }
}
