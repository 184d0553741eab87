/*
 * Shows a bottom sheet for adding or editing one numeric record of a habit metric, with a pushed
 * page for choosing when it was recorded. The composable hosts the sheet and returns an opener.
 * The opener reads the metric and the optional record from the store snapshot and keeps the typed
 * text and the chosen instant in mutable state. The time page writes its result back through a
 * callback. Saving checks the store again, writes only the fields that changed, and hands the
 * sheet's dismiss to the store write.
 */
package com.calbevex.iplan.feature.habit

import android.app.TimePickerDialog
import android.text.format.DateFormat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import com.calbevex.iplan.R
import com.calbevex.iplan.app.LocalAppPreferences
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.LocalDataStore
import com.calbevex.iplan.data.LocalDataStoreOwner
import com.calbevex.iplan.data.LocalEntity
import com.calbevex.iplan.ui.components.AppIcon
import com.calbevex.iplan.ui.components.BottomSheetContainerState
import com.calbevex.iplan.ui.components.BottomSheetContainerView
import com.calbevex.iplan.ui.components.ButtonAction
import com.calbevex.iplan.ui.components.IPlanDimensions
import com.calbevex.iplan.ui.components.IPlanTextField
import com.calbevex.iplan.ui.components.InlineNotice
import com.calbevex.iplan.ui.components.SuperItemGroup
import com.calbevex.iplan.ui.components.SuperItemRow
import com.calbevex.iplan.ui.components.SuperItemType
import com.calbevex.iplan.ui.components.date.DateSelectionData
import com.calbevex.iplan.ui.components.date.DateSelectionView
import com.calbevex.iplan.ui.components.rememberBottomSheetContainerState
import kotlinx.serialization.json.JsonPrimitive
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

@Composable
fun rememberOpenHabitMetricRecordSheet(): (String, String?) -> Unit {
    // The sheet view is composed here so the returned opener has a host to show into, and it is
    // disabled while the store is busy.
    val state = rememberBottomSheetContainerState()
    val store = LocalDataStoreOwner.current
    val add = stringResource(R.string.habit_metric_record_add_data)
    val edit = stringResource(R.string.habit_metric_record_edit)
    val value = stringResource(R.string.habit_metric_value)
    val clockTime = stringResource(R.string.habit_metric_record_time)
    val save = stringResource(R.string.habit_config_action_save)
    BottomSheetContainerView(
        state,
        enabled = !store.busy,
        background = LocalAppPreferences.current.paperColor.color,
    )
    // Keyed on the resolved strings so a locale change rebuilds the opener. A null recordId picks
    // the add title, and any other value picks the edit title.
    return remember(state, store, add, edit, value, clockTime, save) {
        { metricId, recordId ->
            state.showMetricRecord(metricId, recordId, store, if (recordId == null) add else edit, value, clockTime, save)
        }
    }
}

private fun BottomSheetContainerState.showMetricRecord(
    metricId: String,
    recordId: String?,
    store: LocalDataStore,
    title: String,
    valueLabel: String,
    timeLabel: String,
    saveLabel: String,
) {
    // If the metric is missing, the opener returns without showing anything.
    val metric = store.snapshot.find(CoreKind.HabitMetric, metricId) ?: return
    val spaceId = store.snapshot.spaceId
    val original = store.currentRecord(recordId, metricId)
    // An id whose record is gone or belongs to another metric also shows nothing, rather than
    // opening an empty edit form.
    if (recordId != null && original == null) return
    // Falls back to the generic value label when both the name and the unit are blank.
    val label = metric.metricNameWithUnit().ifBlank { valueLabel }
    val originalValue = original?.number("value")
    // The stored number is in seconds and becomes milliseconds before conversion. A new record
    // starts at the current instant.
    val originalTime = original?.number("recorded_at")?.metricRecordInstant() ?: Instant.now()
    // The field starts from the stored text, while originalValue keeps the number used later to
    // detect a change.
    val value = mutableStateOf(original?.text("value").orEmpty())
    val recordTime = mutableStateOf(originalTime)
    show(
        title = title,
        trailingAction = {
            store.saveAction(saveLabel, value, recordTime, spaceId, metricId, recordId, this, originalValue, originalTime)
        },
    ) { contentEnabled ->
        val saveEnabled = contentEnabled && store.canSave(spaceId, metricId, recordId)
        val locale = LocalConfiguration.current.locales[0]
        val formatter = remember(locale) {
            DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
                .withLocale(locale)
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(IPlanDimensions.pageInset),
            verticalArrangement = Arrangement.spacedBy(IPlanDimensions.gap),
            horizontalAlignment = Alignment.Start,
        ) {
            IPlanTextField(
                value = value.value,
                onValueChange = { value.value = it },
                label = label,
                enabled = saveEnabled,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
            SuperItemGroup {
                SuperItemRow(
                    title = timeLabel,
                    type = SuperItemType.RightTextWithArrow(recordTime.value.atZone(ZoneId.systemDefault()).format(formatter)) {
                        // The callback is the only path by which the time page changes recordTime.
                        pushMetricRecordTime(recordTime.value, timeLabel, saveLabel) { recordTime.value = it }
                    },
                    enabled = saveEnabled,
                )
            }
        }
    }
}

private fun BottomSheetContainerState.pushMetricRecordTime(
    currentTime: Instant,
    title: String,
    saveLabel: String,
    update: (Instant) -> Unit,
) {
    val zone = ZoneId.systemDefault()
    val zoned = currentTime.atZone(zone)
    val originalDate = zoned.toLocalDate()
    // Drops seconds and nanoseconds, so "unchanged" is judged at minute precision.
    val originalTime = LocalTime.of(zoned.hour, zoned.minute)
    // The drafts belong to this page and reach recordTime only through update on save.
    val draftDate = mutableStateOf(originalDate)
    val draftTime = mutableStateOf(originalTime)
    push(
        title = title,
        trailingAction = {
            ButtonAction(
                title = saveLabel,
                icon = AppIcon.Check,
                enabled = selectedInstant(originalDate, originalTime, currentTime, zone, draftDate, draftTime)
                    .let { !it.isAfter(Instant.now()) },
            ) {
                val selected = selectedInstant(originalDate, originalTime, currentTime, zone, draftDate, draftTime)
                // Checked again on tap against a fresh now, so an instant that was in the future
                // when composed is still refused.
                if (!selected.isAfter(Instant.now())) {
                    update(selected)
                    pop()
                }
            }
        },
    ) { enabled ->
        val context = LocalContext.current
        val locale = LocalConfiguration.current.locales[0]
        val timeFormatter = remember(locale) {
            DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale)
        }
        // Remembered without keys, so the start date and the limit of today stay fixed for the
        // page's lifetime.
        val dateSelectionData = remember {
            DateSelectionData().apply {
                startDate = originalDate
                // This blocks later days only; a later time on today is caught by the future check
                // below.
                maximumDate = LocalDate.now(zone)
                showsToolbar = false
                showsClearButton = false
            }
        }
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A result with no start date leaves the previous draft date in place.
            DateSelectionView(
                data = dateSelectionData,
                onConfirmed = { false },
                onCancelled = {},
                modifier = Modifier.weight(1f, fill = false),
                enabled = enabled,
                onDraftChanged = { result -> result.startDate?.let { draftDate.value = it } },
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = IPlanDimensions.pageInset,
                        end = IPlanDimensions.pageInset,
                        bottom = IPlanDimensions.pageInset,
                    ),
                verticalArrangement = Arrangement.spacedBy(IPlanDimensions.gap),
                horizontalAlignment = Alignment.Start,
            ) {
                SuperItemGroup {
                    SuperItemRow(
                        title = stringResource(R.string.habit_metric_record_clock_time),
                        type = SuperItemType.RightTextWithArrow(draftTime.value.format(timeFormatter)) {
                            // Follows the device's 12- or 24-hour setting and writes only hour and
                            // minute, so the draft never carries seconds.
                            TimePickerDialog(
                                context,
                                { _, hour, minute -> draftTime.value = LocalTime.of(hour, minute) },
                                draftTime.value.hour,
                                draftTime.value.minute,
                                DateFormat.is24HourFormat(context),
                            ).show()
                        },
                        enabled = enabled,
                    )
                }
                // Uses the same future test as the save button, so the notice appears exactly when
                // saving is refused.
                if (selectedInstant(originalDate, originalTime, currentTime, zone, draftDate, draftTime).isAfter(Instant.now())) {
                    InlineNotice(stringResource(R.string.habit_metric_record_future_time))
                }
            }
        }
    }
}

// Keeps the exact original instant while the picked date and minute are unchanged.
private fun selectedInstant(
    originalDate: LocalDate,
    originalTime: LocalTime,
    currentTime: Instant,
    zone: ZoneId,
    date: MutableState<LocalDate>,
    time: MutableState<LocalTime>,
): Instant {
    // Example: the original is 09:30:45. If the page is left at that day and 09:30, 09:30:45 is
    // kept. Changing to 09:31 yields 09:31:00 in the zone.
    return if (date.value == originalDate && time.value == originalTime) {
        currentTime
    } else {
        date.value.atTime(time.value).atZone(zone).toInstant()
    }
}

private fun LocalDataStore.saveAction(
    saveLabel: String,
    value: MutableState<String>,
    recordTime: MutableState<Instant>,
    spaceId: String?,
    metricId: String,
    recordId: String?,
    container: BottomSheetContainerState,
    originalValue: Double?,
    originalTime: Instant,
): ButtonAction {
    // Parsed once when the action is built, and the click handler uses this same result.
    // Unparseable text disables the button.
    val parsedValue = parseHabitMetricValue(value.value)
    return ButtonAction(
        title = saveLabel,
        icon = AppIcon.Check,
        enabled = parsedValue != null && canSave(spaceId, metricId, recordId),
    ) {
        val current = parsedValue
        // Store conditions are checked again at click time because they can change after the
        // button was built.
        if (current != null && canSave(spaceId, metricId, recordId)) {
            // The record is fetched again so the save patches the current entity rather than the
            // one read when the sheet opened.
            val existing = currentRecord(recordId, metricId)
            val fields = buildMap {
                put("metric_id", JsonPrimitive(metricId))
                // A new record always gets both value and time. An edit writes a field only if it
                // differs, so "2,50" against a stored 2.5 writes no value.
                if (existing == null || current != originalValue) {
                    put("value", JsonPrimitive(current))
                }
                if (existing == null || recordTime.value != originalTime) {
                    // Stored as whole epoch seconds, so any sub-second part of the instant is
                    // dropped.
                    put("recorded_at", JsonPrimitive(recordTime.value.epochSecond))
                }
            }
            // The sheet's dismiss is handed to the store write along with the save.
            write(container::dismiss) { repository ->
                val record = existing ?: repository.draft(CoreKind.HabitMetricRecord)
                repository.save(
                    entity = record.patch(fields),
                    isNew = existing == null,
                )
            }
        }
    }
}

/**
 * Requires the writable flag, the same space the sheet was opened in, an existing metric, and,
 * when editing, a record that still belongs to that metric.
 */
private fun LocalDataStore.canSave(spaceId: String?, metricId: String, recordId: String?): Boolean =
    habitConfigWritable &&
        snapshot.spaceId == spaceId &&
        snapshot.find(CoreKind.HabitMetric, metricId) != null &&
        (recordId == null || currentRecord(recordId, metricId) != null)

/**
 * A found record counts only if its metric_id matches, so an id from another metric is treated as
 * absent.
 */
private fun LocalDataStore.currentRecord(recordId: String?, metricId: String): LocalEntity? =
    snapshot.find(CoreKind.HabitMetricRecord, recordId)?.takeIf { it.text("metric_id") == metricId }

/**
 * Example: " 3,5 " becomes 3.5. "1,000.5" becomes "1.000.5" and fails. "NaN" and "Infinity" parse
 * but are rejected as non-finite.
 */
fun parseHabitMetricValue(value: String): Double? =
    value.trim().replace(',', '.').toDoubleOrNull()?.takeIf(Double::isFinite)

/**
 * Example: name "Water" and unit "ml" give "Water · ml". A blank unit gives the trimmed name
 * alone, and a blank name with a unit still keeps the separator.
 */
fun LocalEntity.metricNameWithUnit(): String {
    val name = text("name").trim()
    val unit = text("unit").trim()
    return if (unit.isEmpty()) name else "$name · $unit"
}

/**
 * Treats the number as epoch seconds. For example, 1.5 becomes 1500 milliseconds, and anything
 * below a millisecond is truncated.
 */
fun Double.metricRecordInstant(): Instant = Instant.ofEpochMilli(times(1_000).toLong())
