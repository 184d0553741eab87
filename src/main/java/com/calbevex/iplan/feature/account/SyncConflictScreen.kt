/*
 * Shows sync conflicts held in the store's cloud state. With no key it lists every conflict, and
 * each row opens a detail page keyed by "entity_type/entity_id". With a key it shows the matching
 * conflict's local payload above the cloud payload and offers two resolve buttons that call the
 * repository through the store's account action. The helper functions below turn raw JSON payloads
 * into labelled, readable text for both versions.
 */
package com.calbevex.iplan.feature.account

import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.calbevex.iplan.app.PageId
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.LocalDataStoreOwner
import com.calbevex.iplan.data.localDateTime
import com.calbevex.iplan.feature.PageScaffold
import com.calbevex.iplan.feature.ScreenActions
import com.calbevex.iplan.feature.notePlainText
import com.calbevex.iplan.ui.components.EmptyState
import com.calbevex.iplan.ui.components.SectionTitle
import com.calbevex.iplan.ui.components.SuperItemGroup
import com.calbevex.iplan.ui.components.SuperItemRow
import com.calbevex.iplan.ui.components.SuperItemType
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

@Composable
fun SyncConflictScreen(key: String?, actions: ScreenActions) {
    val store = LocalDataStoreOwner.current
    val conflicts = store.cloudState.conflicts
    // The key is matched in the same "type/id" form the list rows pass to openEntity. The lookup
    // runs once per key. A null result shows the "conflict changed" empty state.
    val selected = remember(key) { conflicts.firstOrNull { "${it.entity_type}/${it.entity_id}" == key } }
    PageScaffold(if (key == null) "同步冲突" else "冲突详情", actions.back) {
        if (key == null) {
            if (conflicts.isEmpty()) EmptyState("没有待处理冲突", "不同设备同时修改的内容会显示在这里。")
            else SuperItemGroup {
                // Each row's right-hand text is the title of the CoreKind whose wire name equals
                // the entity type. An unrecognised type gives a null label.
                conflicts.forEach { conflict ->
                    SuperItemRow(
                        conflictTitle(conflict.payload),
                        type = SuperItemType.RightTextWithArrow(CoreKind.entries.firstOrNull { it.wire == conflict.entity_type }?.title, onClick = { actions.openEntity(PageId.ConflictDetail, "${conflict.entity_type}/${conflict.entity_id}") }),
                    )
                }
            }
        } else if (selected == null) EmptyState("冲突已变化", "返回列表重新选择。")
        else {
            SectionTitle("本机版本")
            Text(conflictTitle(selected.payload))
            ConflictFields(selected.payload)
            SectionTitle("云端版本")
            // The cloud copy is nested under the conflict. A null cloud payload shows "已删除" as its
            // title and lists no fields.
            Text(conflictTitle(selected.conflict?.payload))
            ConflictFields(selected.conflict?.payload)
            // Both buttons are disabled while either the account or the cloud sync is busy, so a
            // resolution cannot be sent twice. On success the screen navigates back.
            Button(onClick = { store.accountAction(onSuccess = actions.back) { repository -> repository.resolveConflict(selected, keepLocal = false) } }, enabled = !store.accountBusy && !store.cloudState.busy) { Text("保留云端并继续同步") }
            OutlinedButton(onClick = { store.accountAction(onSuccess = actions.back) { repository -> repository.resolveConflict(selected, keepLocal = true) } }, enabled = !store.accountBusy && !store.cloudState.busy) { Text("保留本机并再次同步") }
        }
    }
}

@Composable
private fun ConflictFields(payload: JsonObject?) {
    // A null payload, meaning a deleted record, renders no field lines.
    val fields = payload ?: return
    // Only keys in this map are shown. Other payload fields are skipped silently, and desc, note
    // and comment all share one label.
    val labels = mapOf(
        "name" to "名称", "title" to "标题", "desc" to "备注", "note" to "备注", "comment" to "备注",
        "isFinished" to "完成", "isImportant" to "重要", "isUrgent" to "紧急", "isArchived" to "已归档", "isInbox" to "收集箱", "value" to "数值", "unit" to "单位", "duration" to "时长（秒）", "order" to "排序", "order4" to "象限排序", "createdAt" to "创建时间", "updatedAt" to "修改时间", "startAt" to "开始时间", "endAt" to "结束时间", "finishedAt" to "完成时间",
        "plannedAt" to "计划日期", "plannedEndAt" to "计划结束日期", "checkInAt" to "打卡时间", "recordedAt" to "记录时间", "occurredAt" to "纪念日期", "timeZoneIdentifier" to "时区", "color" to "颜色", "backgroundColor" to "背景色",
        "recurrence" to "重复", "countdownMode" to "计数方式", "hasExactTime" to "精确时间", "cardTheme" to "卡片主题", "iconName" to "图标", "isForward" to "正向计时", "isAutoSave" to "自动存档",
        "isFocusEnabled" to "启用专注", "isCheckInEnabled" to "启用打卡", "isCustomMetricEnabled" to "启用指标",
        "importantAndUrgentQuadrantCustomName" to "重要且紧急名称", "importantQuadrantCustomName" to "重要名称", "urgentQuadrantCustomName" to "紧急名称",
        "noneQuadrantCustomName" to "普通象限名称",
        "habitId" to "关联记录",
        "taskListId" to "关联列表",
        "projectId" to "计划本",
        "taskId" to "任务",
        "noteId" to "笔记",
        "categoryId" to "分类",
        "metricId" to "指标",
        "resourceId" to "附件引用",
        "content" to "正文",
        "period" to "有效期限",
        "participation" to "参与日期",
        "requirement" to "次数规则",
    )
    fields.forEach { (field, value) ->
        val label = labels[field] ?: return@forEach
        // Branch order matters. JsonNull is checked first, then the content field, then booleans
        // before the timestamp rule, so a boolean field ending in "At" still reads 是/否. Every
        // result is cut to 1,000 characters.
        val text = when {
            value == JsonNull -> "无"
            // Note content becomes plain text. A null or blank result shows a placeholder saying
            // the rich content is kept.
            field == "content" -> notePlainText(value.jsonPrimitive.content)?.takeIf(String::isNotBlank) ?: "包含富文本或附件，原内容已保留"
            value is JsonPrimitive -> when {
                value.booleanOrNull != null -> if (value.boolean) "是" else "否"
                // Fields ending in "At" are read as numeric timestamps. Non-numeric values
                // show their raw content.
                field.endsWith("At") -> value.doubleOrNull?.let { it.localDateTime().toString() } ?: value.content
                else -> value.content
            }
            else -> value.conflictValue()
        }.take(1_000)
        Text("$label：$text")
    }
}

/** 按 name、title、comment 的顺序取第一个非空字段作为标题。 */
private fun conflictTitle(payload: JsonObject?): String {
    // A null payload means the record was deleted on that side.
    val value = payload ?: return "已删除"
    // Blank values count as missing. For example, with name "  " and title "Buy milk" the result
    // is "Buy milk". If none of the three fields has text, the fallback is "记录内容".
    return listOf("name", "title", "comment").firstNotNullOfOrNull { field ->
        value[field]?.jsonPrimitive?.contentOrNull?.takeIf(String::isNotBlank)
    } ?: "记录内容"
}

/**
 * Recursive formatter for nested values. Known rule keywords become labels, object entries are
 * joined with "，" under sub-key labels (unknown keys become "内容"), and arrays are joined with "、".
 * For example, {"mode":"weekdays","weekdays":[1,3]} becomes "规则：指定星期，参与星期：1、3", and an empty array
 * becomes "无".
 */
private fun JsonElement.conflictValue(): String = when (this) {
    JsonNull -> "无"
    is JsonPrimitive -> when (content) {
        "unlimited" -> "不限期限"
        "bounded" -> "指定期限"
        "every_day" -> "每天"
        "weekdays" -> "指定星期"
        "per_day" -> "每日"
        "cumulative" -> "周期累计"
        "week" -> "每周"
        "month" -> "每月"
        "whole_range" -> "整个期限"
        else -> content
    }
    is JsonObject -> entries.joinToString("，") { (field, value) ->
        val name = mapOf("mode" to "规则", "startDate" to "开始日期", "endDate" to "结束日期", "weekdays" to "参与星期", "count" to "次数", "scope" to "累计周期")[field] ?: "内容"
        "$name：${value.conflictValue()}"
    }
    is JsonArray -> joinToString("、") { it.conflictValue() }.ifEmpty { "无" }
}
