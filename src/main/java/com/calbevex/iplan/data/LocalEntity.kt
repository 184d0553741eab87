/*
 * Wraps one record as a kind string plus a raw JSON object and reads typed fields from it on
 * demand. The type comes from matching kind against CoreKind.wire, and id, title and validateShape
 * all depend on that lookup. patch returns a modified copy.
 */
package com.calbevex.iplan.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

@Serializable
data class LocalEntity(
    val kind: String,
    val data: JsonObject
) {
    /**
     * Throws NoSuchElementException when kind matches no wire value.
     */
    val type: CoreKind get() = CoreKind.entries.first { it.wire == kind }
    /**
     * getValue throws when the identity field is missing, and jsonPrimitive throws when that field
     * is not a primitive.
     */
    val id: String get() = data.getValue(type.identity).jsonPrimitive.content
    /**
     * Missing, null or unparsable fields give an empty string, null or false; a non-primitive
     * value throws instead.
     */
    fun text(key: String) = data[key]?.jsonPrimitive?.contentOrNull.orEmpty()
    fun number(key: String) = data[key]?.jsonPrimitive?.doubleOrNull
    fun flag(key: String) = data[key]?.jsonPrimitive?.booleanOrNull == true
    /**
     * An inbox list always shows the fixed label; otherwise name is used, then title, then the
     * kind's default title when both are blank.
     */
    val title: String get() = if (type == CoreKind.TaskList && flag("is_inbox")) "收集箱" else text("name").ifBlank { text("title") }.ifBlank { type.title }
    /**
     * Map plus keeps the right-hand value, so patching {name: b} onto {name: a} gives {name: b}.
     */
    fun patch(fields: Map<String, JsonElement>) = copy(data = JsonObject(data + fields))

    // Decodes data with the typed serializer of its kind, throwing if the shape does not match.
    fun validateShape(json: Json) {
        // Adding a CoreKind needs a branch here, because the when covers every kind; the decoded
        // value is discarded.
        when (type) {
            CoreKind.Project -> json.decodeFromJsonElement<ProjectData>(data)
            CoreKind.TaskList -> json.decodeFromJsonElement<TaskListData>(data)
            CoreKind.PeriodPlan -> json.decodeFromJsonElement<PeriodPlanData>(data)
            CoreKind.Task -> json.decodeFromJsonElement<TaskData>(data)
            CoreKind.TaskSubtask -> json.decodeFromJsonElement<TaskSubtaskData>(data)
            CoreKind.Habit -> json.decodeFromJsonElement<HabitData>(data)
            CoreKind.HabitGoal -> json.decodeFromJsonElement<HabitGoalData>(data)
            CoreKind.HabitCheckIn -> json.decodeFromJsonElement<HabitCheckInData>(data)
            CoreKind.HabitMetric -> json.decodeFromJsonElement<HabitMetricData>(data)
            CoreKind.HabitMetricRecord -> json.decodeFromJsonElement<HabitMetricRecordData>(data)
            CoreKind.FocusRecord -> json.decodeFromJsonElement<FocusRecordData>(data)
            CoreKind.NoteCategory -> json.decodeFromJsonElement<NoteCategoryData>(data)
            CoreKind.ProjectNote -> json.decodeFromJsonElement<ProjectNoteData>(data)
            CoreKind.NoteSave -> json.decodeFromJsonElement<NoteSaveData>(data)
            CoreKind.NoteWordCountRecord -> json.decodeFromJsonElement<NoteWordCountRecordData>(data)
            CoreKind.AnniversaryCategory -> json.decodeFromJsonElement<AnniversaryCategoryData>(data)
            CoreKind.Anniversary -> json.decodeFromJsonElement<AnniversaryData>(data)
        }
    }
}
