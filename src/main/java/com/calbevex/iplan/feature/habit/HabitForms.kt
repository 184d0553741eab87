/*
 * Three Compose form screens (a habit check-in, a custom metric definition for a habit, and one
 * recorded value of such a metric) plus the helpers they share. Each screen looks up its entity in
 * LocalCoreSnapshot by id. When the id is not found, the same id is used to find the parent habit
 * or metric, so one screen serves both create and edit. Field values live in rememberSaveable
 * state keyed by id, and each save lambda passes those holders to store.write along with
 * actions.back. Times are handled as epoch seconds and entered through a chained date-then-time
 * dialog.
 */
package com.calbevex.iplan.feature.habit

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.calbevex.iplan.app.LocalAppPreferences
import com.calbevex.iplan.app.PageId
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.LocalCoreSnapshot
import com.calbevex.iplan.data.LocalDataStoreOwner
import com.calbevex.iplan.feature.DeleteEntityButton
import com.calbevex.iplan.feature.PageScaffold
import com.calbevex.iplan.feature.ScreenActions
import com.calbevex.iplan.ui.components.AppIcon
import com.calbevex.iplan.ui.components.BottomSheetContainerState
import com.calbevex.iplan.ui.components.BottomSheetContainerView
import com.calbevex.iplan.ui.components.ButtonAction
import com.calbevex.iplan.ui.components.IPlanTextField
import com.calbevex.iplan.ui.components.InlineNotice
import com.calbevex.iplan.ui.components.SectionTitle
import com.calbevex.iplan.ui.components.SuperItemGroup
import com.calbevex.iplan.ui.components.SuperItemRow
import com.calbevex.iplan.ui.components.SuperItemType
import com.calbevex.iplan.ui.components.rememberBottomSheetContainerState
import java.text.Normalizer
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun HabitCheckInScreen(id: String, actions: ScreenActions) {
    val store = LocalDataStoreOwner.current
    val snapshot = LocalCoreSnapshot.current
    val existing = snapshot.find(CoreKind.HabitCheckIn, id)
    // With no existing check-in, the route id itself is taken as the habit id; with one, the habit
    // comes from its habit_id field.
    val habit = snapshot.find(CoreKind.Habit, existing?.text("habit_id") ?: id)
    // Starts from the stored check_in_at in seconds, or from the current moment for a new
    // check-in.
    val recordedAt = rememberSaveable(id) { mutableLongStateOf(existing?.number("check_in_at")?.toLong() ?: Instant.now().epochSecond) }
    val note = rememberSaveable(id) { mutableStateOf(existing?.text("note").orEmpty()) }
    val error = remember { mutableStateOf<String?>(null) }
    val zone = ZoneId.systemDefault()
    // This local date in the system zone drives both the chip selection below and the membership
    // test in save.
    val date = Instant.ofEpochSecond(recordedAt.longValue).atZone(zone).toLocalDate()
    val today = LocalDate.now()
    val pickDateTime = rememberDateTimePicker(recordedAt.longValue) { recordedAt.longValue = it }
    val bottomSheet = rememberBottomSheetContainerState()
    // 未来打卡一律拦；过去时间打卡（补打）是会员能力，非会员拦住。
    val save: () -> Unit = remember(habit, recordedAt, date, store, bottomSheet, actions, existing, note) {
        {
            // If the habit cannot be resolved, tapping does nothing; the save button is also
            // disabled in that case.
            habit?.let { target ->
                if (recordedAt.longValue > Instant.now().epochSecond) {
                    error.value = "未来日期不能打卡"
                } else if (date < LocalDate.now() && !(store.cloudState.membership?.active ?: false)) {
                    // The sheet's button dismisses the sheet and then opens the membership page;
                    // the check-in is not saved on this path.
                    bottomSheet.showRecordBenefit(RecordBenefit.CheckIn) { actions.openPage(PageId.Membership) }
                } else {
                    store.write(actions.back) { it.submitHabitCheckIn(existing, target, recordedAt, note) }
                }
            }
        }
    }
    // Save is enabled only while the habit resolves and the store is not busy.
    PageScaffold(
        title = if (existing == null) "打卡" else "打卡记录",
        onBack = actions.back,
        actions = listOf(ButtonAction("保存", AppIcon.Check, enabled = habit != null && !store.busy, onClick = save)),

        avoidIme = true,
    ) {
        habit?.let { SectionTitle(it.title) }
        // 新打卡才给日期快捷项，过去日期视为补打（会员）。
        if (existing == null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(
                    selected = date == today,
                    onClick = { recordedAt.longValue = Instant.now().epochSecond },
                    label = { Text("今天") },
                )
                // Yesterday is fixed at 12:00 local time. A time from today would fail the future
                // check if picked before that hour.
                FilterChip(
                    selected = date == today.minusDays(1),
                    onClick = { recordedAt.longValue = today.minusDays(1).atTime(12, 0).atZone(zone).toEpochSecond() },
                    label = { Text("昨天") },
                )
                // This chip counts as selected for any date earlier than yesterday. The picker
                // caps the date at today but not the hour, so a later hour today can still be
                // chosen and is caught by the future check.
                FilterChip(
                    selected = date < today.minusDays(1),
                    onClick = { pickDateTime() },
                    label = { Text("选择日期") },
                )
            }
        }
        SuperItemGroup {
            // The time row stays tappable when editing an existing check-in, even though the date
            // chips are hidden then.
            SuperItemRow("打卡时间", SuperItemType.RightTextWithArrow(habitTimestamp(recordedAt.longValue), onClick = pickDateTime))
        }
        IPlanTextField(note.value, { note.value = it }, "备注", singleLine = true)
        error.value?.let { InlineNotice(it) }
        existing?.let { DeleteEntityButton(it, store, actions.back) }
    }
    // Hosts the sheet that showRecordBenefit fills and disables it while the store is busy.
    BottomSheetContainerView(
        bottomSheet,
        enabled = !store.busy,
        background = LocalAppPreferences.current.paperColor.color,
    )
}

@Composable
fun HabitMetricEditor(id: String, actions: ScreenActions) {
    val store = LocalDataStoreOwner.current
    val snapshot = LocalCoreSnapshot.current
    val existing = snapshot.find(CoreKind.HabitMetric, id)
    // Same fallback as the check-in screen: a new metric uses the route id as the habit id.
    val habit = snapshot.find(CoreKind.Habit, existing?.text("habit_id") ?: id)
    val name = rememberSaveable(id) { mutableStateOf(existing?.text("name").orEmpty()) }
    val unit = rememberSaveable(id) { mutableStateOf(existing?.text("unit").orEmpty()) }
    // Compares normalized names against every other metric of the same habit and skips the metric
    // being edited. For example, "Café " and "cafe" both normalize to "cafe" and count as
    // duplicates.
    val duplicate = habit?.let { target ->
        snapshot.related(CoreKind.HabitMetric, "habit_id", target.id).any {
            it.id != existing?.id && normalizedMetricName(it.text("name")) == normalizedMetricName(name.value)
        }
    } ?: false
    // A blank name blocks saving on its own, so the duplicate notice is not the only guard.
    val canSave = habit != null && name.value.isNotBlank() && !duplicate && !store.busy
    // The name and unit state holders are captured rather than their strings, so the current text
    // is read when save runs.
    val saveMetric: () -> Unit = remember(habit, store, actions, existing, name, unit) {
        { habit?.let { target -> store.write(actions.back) { it.saveHabitMetric(existing, target, name, unit) } } }
    }
    PageScaffold(
        title = if (existing == null) "添加自定义指标" else "编辑指标",
        onBack = actions.back,
        actions = listOf(ButtonAction("保存", AppIcon.Check, enabled = canSave, onClick = saveMetric)),

        avoidIme = true,
    ) {
        IPlanTextField(name.value, { name.value = it }, "指标名称")
        IPlanTextField(unit.value, { unit.value = it }, "单位")
        if (duplicate) InlineNotice("同一习惯中已有这个指标名称")
        existing?.let { DeleteEntityButton(it, store, actions.back) }
    }
}

/**
 * Trims the text, decomposes it with NFD, removes every combining mark and lowercases the result.
 * For example, "  Ñandú" becomes "nandu". Width variants are not folded, because NFD, unlike NFKD,
 * leaves them as they are.
 */
fun normalizedMetricName(value: String): String =
    Normalizer.normalize(value.trim(), Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()

@Composable
fun HabitMetricRecordEditor(id: String, actions: ScreenActions) {
    val store = LocalDataStoreOwner.current
    val snapshot = LocalCoreSnapshot.current
    val existing = snapshot.find(CoreKind.HabitMetricRecord, id)
    // A new record uses the route id as the metric id.
    val metric = snapshot.find(CoreKind.HabitMetric, existing?.text("metric_id") ?: id)
    val value = rememberSaveable(id) { mutableStateOf(existing?.text("value").orEmpty()) }
    val comment = rememberSaveable(id) { mutableStateOf(existing?.text("comment").orEmpty()) }
    val recordedAt = rememberSaveable(id) { mutableLongStateOf(existing?.number("recorded_at")?.toLong() ?: Instant.now().epochSecond) }
    // 未来时间会被夹到现在。
    val pickTime = rememberDateTimePicker(recordedAt.longValue) { recordedAt.longValue = minOf(it, Instant.now().epochSecond) }
    // Parsed on every recomposition, and save is allowed only when this is non-null.
    val number = parseHabitMetricValue(value.value)
    val canSave = metric != null && number != null && !store.busy
    // Keyed on the parsed number, so the lambda always saves the value parsed from the latest
    // text.
    val saveRecord: () -> Unit = remember(metric, number, store, actions, existing, comment, recordedAt) {
        { metric?.let { target -> number?.let { parsedValue -> store.write(actions.back) { it.saveHabitMetricRecord(existing, target, parsedValue, comment, recordedAt) } } } }
    }
    PageScaffold(
        title = if (existing == null) "记录指标" else "编辑指标记录",
        onBack = actions.back,
        actions = listOf(ButtonAction("保存", AppIcon.Check, enabled = canSave, onClick = saveRecord)),

        avoidIme = true,
    ) {
        // Shows the metric's name with its unit as the heading.
        metric?.let { SectionTitle(it.text("name"), it.text("unit")) }
        // The decimal keyboard is only an input hint; parseHabitMetricValue still decides whether
        // the text is accepted.
        OutlinedTextField(
            value = value.value,
            onValueChange = { value.value = it },
            label = { Text("数值") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        SuperItemGroup {
            SuperItemRow("记录时间", SuperItemType.RightTextWithArrow(habitTimestamp(recordedAt.longValue), onClick = pickTime))
        }
        IPlanTextField(comment.value, { comment.value = it }, "备注", singleLine = true)
        existing?.let { DeleteEntityButton(it, store, actions.back) }
    }
}

/**
 * Formats in the system zone with an unpadded month and day and a 24-hour, zero-padded time.
 */
private fun habitTimestamp(value: Long): String =
    Instant.ofEpochSecond(value)
        .atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("yyyy/M/d HH:mm"))

@Composable
private fun rememberDateTimePicker(value: Long, onPicked: (Long) -> Unit): () -> Unit {
    val context = LocalContext.current
    // Remembered against value, so the dialogs always start from the latest time.
    return remember(value, context, onPicked) {
        {
            val zone = ZoneId.systemDefault()
            val current = Instant.ofEpochSecond(value).atZone(zone)
            // DatePickerDialog uses zero-based months, hence the -1 when seeding and the +1 when
            // reading back. For example, March is passed as 2 and returned as 2, which becomes
            // month 3. maxDate stops dates after today but does not limit the time dialog.
            DatePickerDialog(
                context,
                { _, year, month, day ->
                    TimePickerDialog(
                        context,
                        { _, hour, minute ->
                            onPicked(
                                LocalDate.of(year, month + 1, day)
                                    .atTime(hour, minute)
                                    .atZone(zone)
                                    .toEpochSecond(),
                            )
                        },
                        current.hour,
                        current.minute,
                        true,
                    ).show()
                },
                current.year,
                current.monthValue - 1,
                current.dayOfMonth,
            ).apply { datePicker.maxDate = System.currentTimeMillis() }.show()
        }
    }
}

// 会员权益介绍面板，按钮先收起面板再跳转。
internal fun BottomSheetContainerState.showRecordBenefit(benefit: RecordBenefit, onMembership: () -> Unit) {
    // The content receives the sheet's enabled flag, which gates the action button.
    show(benefit.title) { enabled ->
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Image(
                painterResource(benefit.image),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().height(160.dp),
            )
            Text(benefit.description)
            // Dismissing before the callback closes the sheet ahead of any navigation that
            // onMembership starts.
            Button(
                onClick = {
                    dismiss()
                    onMembership()
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
            ) {
                Text(benefit.action)
            }
        }
    }
}
