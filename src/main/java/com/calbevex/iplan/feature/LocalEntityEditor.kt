/*
 * Builds one form screen that creates or edits a LocalEntity of a given CoreKind. It can also edit
 * a habit goal draft that arrives as JSON and is handed back to the caller instead of being
 * stored. A LaunchedEffect loads the entity once, either the existing one or a repository draft,
 * and turns it into a map of string field values through defaults and display. The entity and the
 * form map are both kept as JSON text in saveable state, and every edit goes through setField.
 * save() converts each string back to a typed JsonElement by the field's InputType, patches the
 * entity, and then either writes it through the store or returns it through finishPicker.
 */
package com.calbevex.iplan.feature

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.calbevex.iplan.app.LocalAppPreferences
import com.calbevex.iplan.app.PageId
import com.calbevex.iplan.app.PickerResult
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.CoreSnapshot
import com.calbevex.iplan.data.LocalCoreSnapshot
import com.calbevex.iplan.data.LocalDataStoreOwner
import com.calbevex.iplan.data.LocalEntity
import com.calbevex.iplan.data.localDate
import com.calbevex.iplan.data.localDateTime
import com.calbevex.iplan.data.seconds
import com.calbevex.iplan.ui.components.AppIcon
import com.calbevex.iplan.ui.components.ButtonAction
import com.calbevex.iplan.ui.components.CenterActionDialog
import com.calbevex.iplan.ui.components.CenterDialogAction
import com.calbevex.iplan.ui.components.IPlanTextField
import com.calbevex.iplan.ui.components.InlineNotice
import com.calbevex.iplan.ui.components.SectionTitle
import com.calbevex.iplan.ui.components.SuperItemGroup
import com.calbevex.iplan.ui.components.SuperItemRow
import com.calbevex.iplan.ui.components.SuperItemType
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import java.time.LocalDateTime
import kotlin.coroutines.cancellation.CancellationException

/**
 * Result key sent with the draft's id when the user confirms deleting a goal draft.
 */
const val HabitGoalDraftDeleted = "habit-goal-draft-deleted"
/**
 * Result key sent with the edited goal, encoded as JSON, once draftHabitGoalStatus has returned
 * without throwing.
 */
const val HabitGoalDraftSaved = "habit-goal-draft-saved"

/**
 * contextId is either the id of the entity being edited or, for a new child, the id of its parent
 * kind. A non-null draftGoalInput switches to goal-draft mode: an empty string means a new goal,
 * and any other text must decode as a LocalEntity.
 */
@Composable
fun LocalEntityEditor(
    page: PageId,
    kind: CoreKind,
    contextId: String?,
    actions: ScreenActions,
    draftGoalInput: String? = null,
) {
    val store = LocalDataStoreOwner.current
    val snapshot = LocalCoreSnapshot.current
    // A goal draft arrives serialized from the caller instead of living in the snapshot.
    val isGoalDraft = draftGoalInput != null
    val existing = if (isGoalDraft) {
        // Decoding is remembered per input string, so it does not run on every recomposition;
        // malformed non-empty text throws here.
        remember(draftGoalInput) {
            draftGoalInput.takeUnless { it.isNullOrEmpty() }?.let { Json.decodeFromString<LocalEntity>(it) }
        }
    } else {
        snapshot.find(kind, contextId)
    }
    // Fixed the first time this page and contextId pair is seen and restored after recreation, so
    // later changes in existing do not flip the title or the delete buttons.
    val isNewDraft = rememberSaveable(page, contextId) { existing == null }
    // Kinds that may be opened with a parent's id as contextId, mapped to that parent kind.
    val requiredParent = when (kind) {
        CoreKind.TaskList -> CoreKind.Project
        CoreKind.HabitGoal, CoreKind.HabitCheckIn, CoreKind.HabitMetric, CoreKind.FocusRecord -> CoreKind.Habit
        CoreKind.HabitMetricRecord -> CoreKind.HabitMetric
        else -> null
    }
    // Example: a TaskList opened with a project id finds no TaskList but does find the Project, so
    // a new list is edited. An id that matches neither, or any unmatched id for a kind with no
    // parent, shows only an error page.
    if (contextId != null && existing == null && (requiredParent == null || snapshot.find(requiredParent, contextId) == null)) {
        PageScaffold(page.title, actions.back) { Text("请检查输入格式") }
        return
    }
    // In goal-draft mode the caller fixes the habit, so habit_id is neither shown nor written by
    // save.
    val fields = remember(kind, isGoalDraft) {
        fieldsFor(kind).filterNot { isGoalDraft && it.key == "habit_id" }
    }
    val scope = rememberCoroutineScope()
    val firstWeekday = LocalAppPreferences.current.calendar.firstWeekday
    // True only while the goal-draft check runs; it disables save, back and goal deletion.
    var mutationPending by remember { mutableStateOf(false) }
    var deletePrompt by remember { mutableStateOf(false) }
    // sourceWire holds the loaded entity, initialWire the form values as first loaded, and
    // formWire the current values, all as JSON text so rememberSaveable can keep them. Comparing
    // initialWire with formWire decides whether leaving needs a discard prompt.
    var sourceWire by rememberSaveable(page, contextId) { mutableStateOf<String?>(null) }
    var initialWire by rememberSaveable(page, contextId) { mutableStateOf<String?>(null) }
    var formWire by rememberSaveable(page, contextId) { mutableStateOf<String?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var loadAttempt by remember { mutableIntStateOf(0) }
    var discardPrompt by remember { mutableStateOf(false) }
    var validation by remember { mutableStateOf<String?>(null) }
    var editingField by remember { mutableStateOf<EntityField?>(null) }

    // Rebuilds the whole map from formWire. Map plus keeps an existing key in its position, so
    // setting a field back to its first value gives text equal to initialWire, and the form counts
    // as unchanged again.
    fun setField(key: String, value: String) {
        val values = formWire?.let { Json.decodeFromString<Map<String, String>>(it) } ?: emptyMap()
        formWire = Json.encodeToString(values + (key to value))
    }

    // Decoded again from the saved text on each recomposition; both stay null or empty until the
    // load effect has run.
    val source = sourceWire?.let { Json.decodeFromString<LocalEntity>(it) }
    val values = formWire?.let { Json.decodeFromString<Map<String, String>>(it) } ?: emptyMap()

    // Ignored while a store write or goal check is in flight. Otherwise it leaves at once when
    // nothing changed and asks first when the form differs from its loaded state.
    val requestBack: () -> Unit = {
        if (!store.busy && !mutationPending) {
            if (formWire != initialWire) discardPrompt = true else actions.back()
        }
    }
    // Routes the system back gesture through the same checks as the toolbar back action.
    BackHandler { requestBack() }

    // Keyed on loadAttempt so that the retry button can run the load again after a failure.
    LaunchedEffect(page, contextId, loadAttempt) {
        // After recreation the restored sourceWire shows the form is already loaded, so no new
        // draft is fetched and the user's edits are not reset.
        if (sourceWire != null) return@LaunchedEffect
        try {
            // A missing entity gets a fresh draft from the repository, so new and existing
            // entities go through the same defaults path.
            val entity = existing ?: store.repository.draft(kind)
            sourceWire = Json.encodeToString(entity)
            val defaultValues = Json.encodeToString(defaults(entity, fields, snapshot, contextId))
            initialWire = defaultValues
            formWire = defaultValues
            loadError = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            loadError = e.message
        }
    }

    // Does nothing until the entity is loaded. Any conversion failure, such as
    // NumberFormatException on unparsable text, ends in the validation dialog and nothing is
    // written.
    fun save() {
        val entity = source ?: return
        try {
            // exact_time never reaches the entity data, even for a kind whose field list contains
            // it.
            val data = fields.filter { it.key != "exact_time" }.associate { field ->
                val text = values[field.key].orEmpty()
                // Blank text in a nullable field becomes JSON null before the type is checked.
                // Blank text in a required Integer or Number field fails to parse and is reported.
                val value: JsonElement = if (field.nullable && text.isBlank()) JsonNull else when (field.input) {
                    // Date input writes back the stored value as it is; the typed text is not
                    // parsed.
                    InputType.Date -> entity.data[field.key] ?: JsonNull
                    // Unchanged text writes back the stored value exactly, so an untouched field
                    // is not rebuilt from its text. Changed text must be in ISO date-time form and
                    // is converted with seconds().
                    InputType.DateTime -> if (text == field.display(entity)) entity.data[field.key] ?: JsonNull else
                        JsonPrimitive(LocalDateTime.parse(text).seconds())
                    // Example: "3, 1,3" splits into "3", " 1" and "3", is trimmed and parsed to 3,
                    // 1, 3, then sorted and deduplicated to the array [1,3]. An empty string gives
                    // an empty array.
                    InputType.Days -> JsonArray(
                        text.split(",").filter(String::isNotBlank).map { it.trim().toInt() }.sorted().distinct()
                            .map { JsonPrimitive(it) }
                    )
                    InputType.Integer -> JsonPrimitive(text.toLong())
                    InputType.Number -> text.toDouble().also { require(it.isFinite()) { "数值必须有限" } }.let { JsonPrimitive(it) }
                    // Only the exact text "true" counts as on, which matches what the toggle row
                    // writes.
                    InputType.Toggle -> JsonPrimitive(text == "true")
                    else -> JsonPrimitive(text)
                }
                field.key to value
            }.toMutableMap()
            // Fields hidden by a mode choice are cleared here: unlimited periods drop both dates,
            // every-day goals store no weekdays, and per-day counts have no accumulation scope.
            if (kind == CoreKind.HabitGoal) {
                if (values["period_mode"] == "unlimited") {
                    data["start_date"] = JsonNull
                    data["end_date"] = JsonNull
                }
                if (values["participation_mode"] == "every_day") data["weekdays_json"] = JsonArray(emptyList())
                if (values["requirement_mode"] == "per_day") data["requirement_scope"] = JsonNull
            }
            val edited = entity.patch(data)
            // A goal draft is passed to draftHabitGoalStatus in a coroutine. If that call does not
            // throw, the edited goal goes back to the caller as JSON rather than through the
            // store.
            if (isGoalDraft) {
                mutationPending = true
                scope.launch {
                    try {
                        store.repository.draftHabitGoalStatus(edited, firstWeekday)
                        actions.finishPicker(PickerResult(HabitGoalDraftSaved, Json.encodeToString(edited)))
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // A failed check keeps the user on the form and shows the message.
                        validation = e.message ?: "请检查目标设置"
                    } finally {
                        // Reset in finally, so save, back and delete become usable again whether
                        // the check passed or failed.
                        mutationPending = false
                    }
                }
                return
            }
            // Other kinds go through store.write, which is given actions.back, and isNewDraft is
            // passed to save along with the edited entity.
            store.write(actions.back) { it.save(edited, isNewDraft) }
        } catch (e: Exception) {
            validation = e.message ?: "请检查输入格式"
        }
    }

    // The save action stays disabled until the entity is loaded and while any write or goal check
    // is pending; the click checks mutationPending again.
    PageScaffold(
        (if (isNewDraft) "新建" else "编辑") + kind.title,
        requestBack,
        listOf(
            ButtonAction(
                "保存",
                AppIcon.Check,
                source != null && !store.busy && !mutationPending,
                onClick = { if (!mutationPending) save() },
            )
        ),
        true,
    ) {
        // Until the load finishes, shows a spinner, or the error with a retry that bumps
        // loadAttempt to restart the effect.
        if (source == null) {
            if (loadError == null) {
                CircularProgressIndicator()
            } else {
                InlineNotice(loadError ?: "")
                TextButton(onClick = { loadAttempt += 1 }) { Text("重试") }
            }
        } else {
            // Fields that depend on another choice are hidden until that choice enables them.
            fields.filter { field ->
                when (field.key) {
                    "requirement_scope" -> values["requirement_mode"] == "cumulative"
                    "start_date", "end_date" -> values["period_mode"] == "bounded"
                    "weekdays_json" -> values["participation_mode"] == "weekdays"
                    "exact_time" -> values["has_exact_time"] == "true"
                    else -> true
                }
            }.forEach { field ->
                val value = values[field.key].orEmpty()
                when (field.input) {
                    InputType.Days -> {
                        SectionTitle(field.title)
                        Row(verticalAlignment = Alignment.Top) {
                            // Each chip's day number is its index plus one, and the value is a
                            // comma list of those numbers. Example: tapping the second chip with
                            // "1,3" selected writes "1,2,3".
                            CalendarLabels.weekdays.forEachIndexed { index, label ->
                                val selected = value.split(",").filter(String::isNotBlank).toSet()
                                FilterChip(
                                    selected = selected.contains((index + 1).toString()),
                                    onClick = {
                                        val day = (index + 1).toString()
                                        val next = if (selected.contains(day)) selected - day else selected + day
                                        setField(field.key, next.sorted().joinToString(","))
                                    },
                                    label = { Text(label) },
                                    modifier = Modifier.weight(1f),
                                )
                            }
                        }
                    }
                    InputType.Toggle -> SuperItemGroup {
                        SuperItemRow(
                            title = field.title,
                            type = SuperItemType.Toggle(value == "true") {
                                setField(field.key, it.toString())
                            },
                        )
                    }
                    InputType.Relation -> {
                        // Relation fields must carry a relation kind. The row shows the linked
                        // entity's title, or a placeholder when the stored id resolves to nothing.
                        val relation = field.relation!!
                        val related = snapshot.find(relation, value)
                        SuperItemGroup {
                            SuperItemRow(
                                title = field.title,
                                type = SuperItemType.RightTextWithArrow(
                                    related?.title ?: if (field.nullable) "未分类" else "请选择"
                                ) { editingField = field },
                            )
                        }
                        // When no entity of the related kind exists yet, offers to open that
                        // kind's creation page instead of an empty picker.
                        if (snapshot.get(relation).isEmpty()) {
                            TextButton(onClick = { actions.openPage(creationPage(relation)) }) {
                                Text("新建" + relation.title)
                            }
                        }
                    }
                    // Shows the label of the option whose key equals the stored value; an
                    // unmatched value shows the placeholder.
                    InputType.Choice -> SuperItemGroup {
                        SuperItemRow(
                            title = field.title,
                            type = SuperItemType.RightTextWithArrow(
                                field.options.firstOrNull { it.first == value }?.second ?: "请选择",
                            ) { editingField = field },
                        )
                    }
                    else -> IPlanTextField(
                        value = value,
                        onValueChange = { setField(field.key, it) },
                        label = field.title,
                        multiline = field.key in setOf("note", "comment"),
                    )
                }
            }
            // Only entities that existed when the screen opened get a delete action. Goal drafts
            // are removed by the caller after a confirm dialog; other kinds go through
            // DeleteEntityButton.
            if (!isNewDraft && isGoalDraft) {
                TextButton(onClick = { deletePrompt = true }, enabled = !mutationPending) { Text("删除目标") }
            } else if (!isNewDraft) {
                DeleteEntityButton(source, store, actions.back)
            }
        }
    }
    // Confirming only sends the draft's id back with HabitGoalDraftDeleted; nothing is deleted
    // here.
    if (deletePrompt && source != null) CenterActionDialog(
        "删除目标？",
        actions = listOf(
            CenterDialogAction("删除", destructive = true) {
                deletePrompt = false
                actions.finishPicker(PickerResult(HabitGoalDraftDeleted, source.id))
            },
            CenterDialogAction("取消") { deletePrompt = false },
        ),
        onDismiss = { deletePrompt = false },
    )
    // Picker for the field being edited. Relation options are every entity of the relation kind as
    // id and title pairs; choices use the field's fixed options. Nullable fields also get a clear
    // entry that stores an empty string, which save turns into JSON null.
    editingField?.let { field ->
        val options = if (field.input == InputType.Relation) {
            snapshot.get(field.relation!!).map { it.id to it.title }
        } else {
            field.options
        }
        AlertDialog(
            onDismissRequest = { editingField = null },
            confirmButton = { TextButton(onClick = { editingField = null }) { Text("取消") } },
            title = { Text(field.title) },
            text = {
                LazyColumn {
                    if (field.nullable) item {
                        TextButton(onClick = {
                            setField(field.key, "")
                            editingField = null
                        }) { Text("清空") }
                    }
                    items(options.size) { index ->
                        val option = options[index]
                        TextButton(onClick = {
                            setField(field.key, option.first)
                            editingField = null
                        }) { Text(option.second) }
                    }
                }
            },
        )
    }
    // Discarding calls actions.back directly, which skips the change check in requestBack.
    if (discardPrompt) AlertDialog(
        onDismissRequest = { discardPrompt = false },
        confirmButton = { TextButton(onClick = { actions.back() }) { Text("放弃") } },
        dismissButton = { TextButton(onClick = { discardPrompt = false }) { Text("继续编辑") } },
        title = { Text("放弃修改？") },
    )
    // Shows the last save or goal-check failure until it is dismissed.
    validation?.let { message ->
        AlertDialog(
            onDismissRequest = { validation = null },
            confirmButton = { TextButton(onClick = { validation = null }) { Text("确定") } },
            title = { Text("无法保存") },
            text = { Text(message) },
        )
    }
}

/**
 * Turns a stored value into the text the form edits. Dates and date-times come from number(), a
 * day array such as [1,3] becomes "1,3", and everything else comes from text().
 */
private fun EntityField.display(entity: LocalEntity): String = when (input) {
    InputType.Date -> entity.number(key)?.localDate()?.toString().orEmpty()
    InputType.DateTime -> entity.number(key)?.localDateTime()?.toString().orEmpty()
    InputType.Days -> (entity.data[key] as? JsonArray)?.joinToString(",") { it.jsonPrimitive.content }.orEmpty()
    else -> entity.text(key)
}

/**
 * Builds the starting form map in field order, and that order is kept by every later setField. A
 * relation id is kept only if it resolves in the snapshot. Otherwise a nullable relation starts
 * empty, while a required one takes the contextId entity of that kind, then the first entity of
 * the kind, then an empty string. Example: a new TaskList opened from a project gets that
 * project's id; opened with no context, it gets the first project.
 */
private fun defaults(
    entity: LocalEntity,
    fields: List<EntityField>,
    snapshot: CoreSnapshot,
    contextId: String?,
): Map<String, String> = fields.associate { field ->
    val raw = if (field.input == InputType.Relation) {
        val relation = field.relation!!
        if (snapshot.find(relation, entity.text(field.key)) == null) {
            // A required relation that points nowhere falls back to the context entity or the first candidate.
            if (field.nullable) "" else (snapshot.find(relation, contextId) ?: snapshot.get(relation).firstOrNull())?.id ?: ""
        } else {
            field.display(entity)
        }
    } else {
        field.display(entity)
    }
    field.key to raw
}

/**
 * Lists each kind's editable fields in display order, keyed by the entity data keys that display
 * reads and save writes. Kinds not listed get no fields.
 */
private fun fieldsFor(kind: CoreKind): List<EntityField> = when (kind) {
    CoreKind.Project -> listOf(EntityField("name", "计划本名称"))
    CoreKind.TaskList -> listOf(
        EntityField("name", "列表名称"),
        EntityField("project_id", "计划本", InputType.Relation, relation = CoreKind.Project),
        EntityField("is_archived", "归档", InputType.Toggle),
    )
    CoreKind.Habit -> listOf(
        EntityField("title", "记录名称"),
        EntityField("is_archived", "归档", InputType.Toggle),
        EntityField("is_enable_check_in_function", "启用打卡", InputType.Toggle),
        EntityField("is_enable_focus_function", "启用专注", InputType.Toggle),
        EntityField("is_enable_custom_metric_function", "启用自定义指标", InputType.Toggle),
    )
    // The dates are plain Text fields, so save writes the typed strings, or null when blank. The
    // three mode choices decide which later fields are shown and which are cleared on save.
    CoreKind.HabitGoal -> listOf(
        EntityField("habit_id", "关联记录", InputType.Relation, relation = CoreKind.Habit),
        EntityField("period_mode", "有效期限", InputType.Choice, options = listOf("unlimited" to "不限期限", "bounded" to "指定期限")),
        EntityField("start_date", "开始日期（YYYY-MM-DD）", InputType.Text, nullable = true),
        EntityField("end_date", "结束日期（YYYY-MM-DD）", InputType.Text, nullable = true),
        EntityField("participation_mode", "参与日期", InputType.Choice, options = listOf("every_day" to "每天", "weekdays" to "指定星期")),
        EntityField("weekdays_json", "参与星期", InputType.Days),
        EntityField("requirement_mode", "次数规则", InputType.Choice, options = listOf("per_day" to "每日", "cumulative" to "周期累计")),
        EntityField("requirement_scope", "累计周期", InputType.Choice, nullable = true, options = listOf("week" to "每周", "month" to "每月", "whole_range" to "整个期限")),
        EntityField("target_count", "目标次数", InputType.Integer),
    )
    CoreKind.HabitCheckIn -> listOf(
        EntityField("habit_id", "关联记录", InputType.Relation, relation = CoreKind.Habit),
        EntityField("check_in_at", "打卡时间（YYYY-MM-DDTHH:mm）", InputType.DateTime),
        EntityField("note", "备注", nullable = true),
    )
    CoreKind.HabitMetric -> listOf(
        EntityField("habit_id", "关联记录", InputType.Relation, relation = CoreKind.Habit),
        EntityField("name", "指标名称"),
        EntityField("unit", "单位"),
    )
    CoreKind.HabitMetricRecord -> listOf(
        EntityField("metric_id", "指标", InputType.Relation, relation = CoreKind.HabitMetric),
        EntityField("value", "数值", InputType.Number),
        EntityField("recorded_at", "记录时间（YYYY-MM-DDTHH:mm）", InputType.DateTime),
        EntityField("comment", "备注"),
    )
    // duration is a Number field, so a typed 90 is saved as the double 90.0.
    CoreKind.FocusRecord -> listOf(
        EntityField("habit_id", "关联记录", InputType.Relation, relation = CoreKind.Habit),
        EntityField("name", "标题", nullable = true),
        EntityField("start_at", "开始时间（YYYY-MM-DDTHH:mm）", InputType.DateTime),
        EntityField("duration", "时长（秒）", InputType.Number),
    )
    CoreKind.NoteCategory -> listOf(EntityField("name", "分类名称"))
    else -> emptyList()
}

/**
 * Picks the editor page opened by the empty-relation button; kinds without their own case fall
 * through to ListEditor.
 */
private fun creationPage(kind: CoreKind): PageId = when (kind) {
    CoreKind.Project -> PageId.PlannerEditor
    CoreKind.Habit -> PageId.HabitEditor
    CoreKind.HabitMetric -> PageId.MetricEditor
    CoreKind.NoteCategory -> PageId.NoteCategoryEditor
    else -> PageId.ListEditor
}
