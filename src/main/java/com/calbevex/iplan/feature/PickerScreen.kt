/*
 * Shows a full-screen picker whose body depends on the route's kind: a calendar, a date-and-time
 * pair, a time picker, a color selector, or a checkable list. The confirm action returns the
 * choice as a single string through onConfirm. Starting values are parsed from route.value,
 * falling back to today, now or a default color when parsing fails. The selection is kept in
 * saveable state plus the time picker state, and canConfirm enables the top-bar action. List rows
 * come from the core snapshot for entity-backed kinds and from pickerOptions for the rest.
 */
package com.calbevex.iplan.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calbevex.iplan.app.LocalAppPreferences
import com.calbevex.iplan.app.PickerKind
import com.calbevex.iplan.app.PickerRoute
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.LocalCoreSnapshot
import com.calbevex.iplan.ui.components.AppColorSelectionContentView
import com.calbevex.iplan.ui.components.AppIcon
import com.calbevex.iplan.ui.components.ButtonAction
import com.calbevex.iplan.ui.components.CommonTextTab
import com.calbevex.iplan.ui.components.CommonTopBar
import com.calbevex.iplan.ui.components.IPlanTextField
import com.calbevex.iplan.ui.components.InlineNotice
import com.calbevex.iplan.ui.components.PaperBackground
import com.calbevex.iplan.ui.components.SuperItemGroup
import com.calbevex.iplan.ui.components.SuperItemRow
import com.calbevex.iplan.ui.components.SuperItemType
import com.calbevex.iplan.ui.components.pageWindowInsets
import com.calbevex.iplan.ui.components.rememberDismissInput
import com.calbevex.iplan.ui.components.date.DateSelection
import com.calbevex.iplan.ui.components.date.DateSelectionData
import com.calbevex.iplan.ui.components.date.DateSelectionMode
import com.calbevex.iplan.ui.components.date.DateSelectionView

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun PickerScreen(route: PickerRoute, onClose: () -> Unit, onConfirm: (String) -> Unit) {
    // The same dismissInput call runs before both closing and confirming, so input is dismissed
    // however the screen is left.
    val dismissInput = rememberDismissInput()
    val close = {
        dismissInput()
        onClose()
    }
    // Holds the chosen id, the weekday list or the color string. For Color, "#ff8800" parses to
    // 0xFF8800 and is stored as "#FF8800". An unparsable or out-of-range value falls back to
    // 0x43B244, stored as "#43B244".
    val value = rememberSaveable {
        // Only 24-bit RGB values are accepted as an initial color
        val color = route.value.removePrefix("#").toIntOrNull(radix = 16)
            ?.takeIf { it in 0..0xFFFFFF }
        mutableStateOf(if (route.kind == PickerKind.Color) toColorPickerValue(color ?: 0x43B244) else route.value)
    }
    val query = rememberSaveable { mutableStateOf("") }
    val calendarPage = rememberSaveable { mutableIntStateOf(0) }
    val error = rememberSaveable { mutableStateOf<String?>(null) }
    // Only FinishedAt uses this. It is recomputed on each recomposition, but it only matters the
    // first time the saveable date state is created.
    val localDateTime = runCatching { LocalDateTime.parse(route.value) }.getOrDefault(LocalDateTime.now())
    val initialDate = if (route.kind == PickerKind.FinishedAt) {
        localDateTime.toLocalDate()
    } else {
        runCatching { LocalDate.parse(route.value) }.getOrDefault(LocalDate.now())
    }
    // A DateRange value holds two ISO dates joined by the separator. A part that does not parse
    // becomes null, so a missing end leaves selectedEndDate null and keeps confirmation disabled.
    val dateValues = route.value.split(" 至 ").map { value ->
        runCatching { LocalDate.parse(value).toString() }.getOrNull()
    }
    // Keyed on route, so a new route resets the selection, while saved state survives recreation.
    // Non-range kinds start from initialDate, which falls back to today.
    val selectedStartDate = rememberSaveable(route) {
        mutableStateOf(
            when (route.kind) {
                PickerKind.DateRange -> dateValues.getOrNull(0)
                else -> initialDate.toString()
            }
        )
    }
    val selectedEndDate = rememberSaveable(route) {
        mutableStateOf(if (route.kind == PickerKind.DateRange) dateValues.getOrNull(1) else null)
    }
    // For Time, a value such as "08:30" gives hour 8 and minute 30. A parse failure uses the
    // current time.
    val localTime = if (route.kind == PickerKind.FinishedAt) {
        localDateTime.toLocalTime()
    } else {
        runCatching { LocalTime.parse(route.value) }.getOrDefault(LocalTime.now())
    }
    val timeState = rememberTimePickerState(
        initialHour = localTime.hour,
        initialMinute = localTime.minute,
        is24Hour = true
    )
    val snapshot = LocalCoreSnapshot.current
    // Only these four kinds are backed by snapshot entities. Every other kind gets a null dataKind
    // and uses the static pickerOptions.
    val dataKind = when (route.kind) {
        PickerKind.Planner -> CoreKind.Project
        PickerKind.TaskList -> CoreKind.TaskList
        PickerKind.Category -> CoreKind.NoteCategory
        PickerKind.Habit -> CoreKind.Habit
        else -> null
    }
    val entities = if (dataKind == null) {
        emptyList()
    } else {
        // For TaskList, only lists whose project_id matches the currently selected list
        // (route.value) are kept. If no list is selected, or that list has no project_id, every
        // list is shown.
        snapshot.get(dataKind).filter { entity ->
            route.kind != PickerKind.TaskList || run {
                val selectedProjectId = snapshot.find(CoreKind.TaskList, route.value)?.text("project_id")
                selectedProjectId == null || entity.text("project_id") == selectedProjectId
            }
        }
    }
    // Weekdays are stored joined by "、". Filtering against CalendarLabels.weekdays drops unknown
    // parts, so a blank value yields an empty list.
    val selectedWeekdays = value.value.split("、").filter { it in CalendarLabels.weekdays }
    // For entity kinds, the chosen id must still be among the filtered entities. Static list kinds
    // only need a non-blank value, and Color is always non-blank.
    val canConfirm = when (route.kind) {
        PickerKind.Date, PickerKind.FinishedAt -> selectedStartDate.value != null
        PickerKind.DateRange -> selectedStartDate.value != null && selectedEndDate.value != null
        PickerKind.Weekdays -> selectedWeekdays.isNotEmpty()
        PickerKind.Time -> true
        else -> if (value.value.isBlank()) false else dataKind == null || entities.any { item -> item.id == value.value }
    }
    PaperBackground(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().pageWindowInsets()) {
            val title = route.kind.title
            val actionIcon = AppIcon.Check
            // Builds the result per kind. Time formats hour 9, minute 5 as "09:05". FinishedAt
            // yields an ISO date-time such as "...T14:05". The requireNotNull calls rely on
            // canConfirm having disabled the action while the start date is null.
            val confirmAction: () -> Unit = {
                val selected = when (route.kind) {
                    PickerKind.Date -> requireNotNull(selectedStartDate.value)
                    PickerKind.DateRange -> "${selectedStartDate.value} 至 ${selectedEndDate.value}"
                    PickerKind.FinishedAt -> LocalDate.parse(requireNotNull(selectedStartDate.value))
                        .atTime(timeState.hour, timeState.minute).toString()
                    PickerKind.Time -> LocalTime.of(timeState.hour, timeState.minute)
                        .format(DateTimeFormatter.ofPattern("HH:mm"))
                    else -> value.value
                }
                if (route.kind == PickerKind.FinishedAt &&
                    LocalDateTime.parse(selected).isAfter(LocalDateTime.now())
                ) {
                    // The calendar caps FinishedAt at today, but a time later today can still lie
                    // in the future, so it is checked here. The screen then stays open with the
                    // error shown.
                    error.value = "完成时间不能晚于现在。"
                } else {
                    dismissInput()
                    onConfirm(selected)
                }
            }
            CommonTopBar(
                title = title,
                onBack = close,
                actions = listOf(
                    ButtonAction("确认选择", actionIcon, canConfirm, onClick = confirmAction)
                )
            )
            // Nothing in this screen clears error, so the notice stays visible until the screen is
            // left.
            error.value?.let {
                InlineNotice(it, Modifier.padding(16.dp))
            }
            Column(Modifier.weight(1f).imePadding()) {
                if (route.kind == PickerKind.Date || route.kind == PickerKind.DateRange) {
                    // Both dates are overwritten on every draft change, and a null from the
                    // calendar clears the stored value.
                    PickerCalendar(
                        route.kind,
                        selectedStartDate.value,
                        selectedEndDate.value,
                        Modifier.weight(1f)
                    ) { selection ->
                        selectedStartDate.value = selection.startDate?.toString()
                        selectedEndDate.value = selection.endDate?.toString()
                    }
                } else if (route.kind == PickerKind.FinishedAt) {
                    Column(Modifier.padding(horizontal = 20.dp)) {
                        Text("仅修改完成时间，不能晚于现在。", style = MaterialTheme.typography.bodyMedium)
                        // Tab 0 shows the calendar and tab 1 the time picker. The index is saved
                        // across recreation.
                        CommonTextTab(listOf("日期", "时间"), calendarPage.intValue) { calendarPage.intValue = it }
                    }
                    if (calendarPage.intValue == 0) {
                        PickerCalendar(
                            PickerKind.FinishedAt,
                            selectedStartDate.value,
                            null,
                            Modifier.weight(1f)
                        ) { selectedStartDate.value = it.startDate?.toString() }
                    } else {
                        Box(Modifier.fillMaxWidth().padding(20.dp), contentAlignment = Alignment.Center) {
                            TimePicker(timeState)
                        }
                    }
                } else if (route.kind == PickerKind.Time) {
                    Column(
                        Modifier.fillMaxWidth().padding(20.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) { TimePicker(timeState) }
                } else if (route.kind == PickerKind.Color) {
                    val colorValue = value.value.removePrefix("#").toIntOrNull(radix = 16)
                    // Picks are stored as uppercase, zero-padded hex, so the value round-trips
                    // through the parse on the line above.
                    AppColorSelectionContentView(colorValue) { value.value = toColorPickerValue(it) }
                } else {
                    // The search field appears only for TimeZone. The query filters every list
                    // kind, but it can only change here, so other kinds keep the blank default.
                    if (route.kind == PickerKind.TimeZone) {
                        IPlanTextField(query.value, { query.value = it }, "搜索时区", Modifier.padding(20.dp))
                    }
                    // Rows are (id, title) pairs. Static options use the text as both. Filtering
                    // matches the title, ignoring case.
                    val options = when (dataKind) {
                        null -> pickerOptions(route.kind).map { it to it }
                        else -> entities.map { it.id to it.title }
                    }.filter { query.value.isBlank() || it.second.contains(query.value, ignoreCase = true) }
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(20.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The id is the lazy list key, so ids must be unique within options or
                        // LazyColumn fails at runtime.
                        items(options, key = { it.first }) { (id, title) ->
                            val checked = if (route.kind == PickerKind.Weekdays) {
                                id in selectedWeekdays
                            } else {
                                id == value.value
                            }
                            SuperItemGroup {
                                SuperItemRow(
                                    title = title,
                                    type = SuperItemType.Checkbox(
                                        checked,
                                        {
                                            if (route.kind == PickerKind.Weekdays) {
                                                // The new set is re-emitted in
                                                // CalendarLabels.weekdays order, so ticking an
                                                // earlier day after a later one still gives the
                                                // canonical order.
                                                val items = selectedWeekdays.toMutableSet()
                                                if (it) items += id else items -= id
                                                value.value = CalendarLabels.weekdays.filter(items::contains)
                                                    .joinToString("、")
                                            } else {
                                                value.value = id
                                            }
                                        },
                                        if (route.kind == PickerKind.Weekdays) {
                                            SuperItemType.Checkbox.Mode.Multiple
                                        } else {
                                            SuperItemType.Checkbox.Mode.Single
                                        }
                                    )
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun PickerCalendar(
    kind: PickerKind,
    startDate: String?,
    endDate: String?,
    modifier: Modifier,
    onDraftChanged: (DateSelection) -> Unit
) {
    val preferences = LocalAppPreferences.current
    // Rebuilt only when kind or firstWeekday changes. Later changes to startDate or endDate do not
    // recreate data, and the view's draft carries them instead.
    val data = remember(kind, preferences.calendar.firstWeekday) {
        DateSelectionData().apply {
            mode = if (kind == PickerKind.DateRange) {
                DateSelectionMode.DateRange
            } else {
                DateSelectionMode.SingleDate
            }
            this.startDate = startDate?.let(LocalDate::parse)
            this.endDate = endDate?.let(LocalDate::parse)
            // Prevents choosing a future day for FinishedAt. The time of day is checked separately
            // in confirmAction.
            maximumDate = if (kind == PickerKind.FinishedAt) LocalDate.now() else null
            // DayOfWeek.of accepts 1 to 7 with Monday as 1, and throws for any other stored
            // preference.
            firstDayOfWeek = DayOfWeek.of(preferences.calendar.firstWeekday)
            showsToolbar = false
            showsClearButton = false
        }
    }
    // With the toolbar hidden and onConfirmed returning false, the selection reaches PickerScreen
    // only through onDraftChanged. Confirming is done by the top bar.
    DateSelectionView(
        data = data,
        modifier = modifier,
        onConfirmed = { false },
        onCancelled = {},
        onDraftChanged = onDraftChanged
    )
}

/**
 * Returns the static options for list kinds. Kinds with their own editor, and any kind not named
 * here, get an empty list.
 */
fun pickerOptions(kind: PickerKind): List<String> = when (kind) {
    PickerKind.Icon -> listOf(
        "阅读", "运动", "学习", "写作", "散步", "音乐"
    )
    PickerKind.Requirement -> listOf(
        "每日", "每周累计", "每月累计", "整个期限累计"
    )
    PickerKind.Time -> emptyList()
    PickerKind.Color -> emptyList()
    PickerKind.Date -> emptyList()
    PickerKind.DateRange -> emptyList()
    PickerKind.FinishedAt -> emptyList()
    PickerKind.WeekStart -> listOf("周一", "周日")
    // Sharing CalendarLabels.weekdays keeps row order the same as the order used when joining the
    // selection.
    PickerKind.Weekdays -> CalendarLabels.weekdays
    // Fetched and sorted alphabetically on every call, which means on every recomposition of the
    // list.
    PickerKind.TimeZone -> ZoneId.getAvailableZoneIds().sorted()
    PickerKind.Theme -> listOf("日出", "海洋", "花开", "草地", "薰衣草", "彩纸", "星空", "笔记本")
    PickerKind.Paper -> listOf(
        "米白纸", "纯白纸", "点阵纸", "横线纸"
    )
    PickerKind.Font -> listOf("系统字体", "手写字体")
    else -> emptyList()
}

/**
 * For example, 0x00FF00 becomes "ff00", then "FF00", and is padded to "#00FF00".
 */
private fun toColorPickerValue(color: Int): String {
    val value = color.toString(radix = 16).uppercase()
    return "#" + value.padStart(length = 6, padChar = '0')
}
