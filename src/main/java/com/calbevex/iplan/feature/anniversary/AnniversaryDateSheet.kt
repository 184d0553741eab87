/*
 * Shows a bottom sheet for picking an anniversary's date, an optional exact time and a time zone,
 * and hands the resulting ZonedDateTime back to the caller. The selections are kept as saveable
 * text state outside the sheet. The sheet content is registered once through the container state
 * and reads that state on each recomposition. The zone list is pushed as a second page and pops
 * back after a pick. Confirm validates the time, builds the moment and passes a dismiss callback
 * to onConfirm.
 */
package com.calbevex.iplan.feature.anniversary

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.calbevex.iplan.R
import com.calbevex.iplan.app.LocalAppPreferences
import com.calbevex.iplan.ui.components.BottomSheetContainerView
import com.calbevex.iplan.ui.components.BottomSheetHeight
import com.calbevex.iplan.ui.components.IPlanTextField
import com.calbevex.iplan.ui.components.ItemDivider
import com.calbevex.iplan.ui.components.SuperItemGroup
import com.calbevex.iplan.ui.components.SuperItemRow
import com.calbevex.iplan.ui.components.SuperItemType
import com.calbevex.iplan.ui.components.date.DateSelectionData
import com.calbevex.iplan.ui.components.date.DateSelectionView
import com.calbevex.iplan.ui.components.rememberBottomSheetContainerState
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Shared spacing for the sheet pages: the inset pads the sides and bottom, and the gap separates
 * stacked rows.
 */
private val DateSheetInset = 16.dp
private val DateSheetGap = 8.dp
/**
 * Fixed height so the calendar keeps a stable size inside the vertically scrolling column.
 */
private val DateCalendarHeight = 330.dp
private val ZoneListHeight = 440.dp

/** 纪念日日期、时间与时区选择面板 */
@Composable
fun AnniversaryDateSheet(
    initial: ZonedDateTime,
    initiallyExact: Boolean,
    enabled: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (ZonedDateTime, Boolean, () -> Unit) -> Unit
) {
    // Owns the sheet's page stack. show, push, pop and dismiss below all go through it.
    val dateSheet = rememberBottomSheetContainerState()
    val title = stringResource(R.string.anniversary_date_time)
    val zoneTitle = stringResource(R.string.anniversary_time_zone)
    // The show lambda is built once inside LaunchedEffect, so without this it would keep calling
    // the first onConfirm it saw.
    val latestOnConfirm by rememberUpdatedState(onConfirm)
    // Stored as ISO yyyy-MM-dd text so it survives saved state, and parsed back with
    // LocalDate.parse wherever a LocalDate is needed.
    var selectedDate by rememberSaveable { mutableStateOf(initial.toLocalDate().toString()) }
    // Time parts stay as raw text so empty or half-typed input survives. They are not zero-padded,
    // so 9:05 starts as "9" and "5".
    var hour by rememberSaveable { mutableStateOf(initial.hour.toString()) }
    var minute by rememberSaveable { mutableStateOf(initial.minute.toString()) }
    var second by rememberSaveable { mutableStateOf(initial.second.toString()) }
    var isExactMoment by rememberSaveable { mutableStateOf(initiallyExact) }
    var timeZoneId by rememberSaveable { mutableStateOf(initial.zone.id) }
    // Keyed on the sheet state, so the content is registered once. Because the lambda reads the
    // state fields, later edits still recompose it.
    LaunchedEffect(dateSheet) {
        dateSheet.show(title) { sheetEnabled ->
            val calendarData = remember { DateSelectionData().apply { startDate = LocalDate.parse(selectedDate); showsToolbar = false; showsClearButton = false } }
            // Out-of-range or empty text becomes null. For example, "24" parses to 24, fails
            // 0..23, and disables confirm while exact time is on.
            val safeHour = hour.toIntOrNull()?.takeIf { it in 0..23 }
            val safeMinute = minute.toIntOrNull()?.takeIf { it in 0..59 }
            val safeSecond = second.toIntOrNull()?.takeIf { it in 0..59 }
            val confirmEnabled = safeHour != null && safeMinute != null && safeSecond != null
            Column(
                Modifier.fillMaxWidth().imePadding().verticalScroll(rememberScrollState()).padding(bottom = DateSheetInset),
                verticalArrangement = Arrangement.spacedBy(DateSheetGap)
            ) {
                // The calendar data is seeded from selectedDate only once. Each pick writes the
                // new start date back as text, and a null start date leaves the previous date
                // unchanged.
                DateSelectionView(
                    calendarData,
                    { false },
                    {},
                    Modifier.height(DateCalendarHeight),
                    sheetEnabled
                ) { selected -> selected.startDate?.let { selectedDate = it.toString() } }
                Column(
                    Modifier.padding(horizontal = DateSheetInset),
                    verticalArrangement = Arrangement.spacedBy(DateSheetGap)
                ) {
                    // Groups the exactness toggle and the zone row. Both follow the sheet's own
                    // enabled flag.
                    SuperItemGroup {
                        SuperItemRow(
                            stringResource(R.string.anniversary_exact_time),
                            SuperItemType.Toggle(isExactMoment, { isExactMoment = it }),
                            enabled = sheetEnabled
                        )
                        ItemDivider()
                        SuperItemRow(
                            stringResource(R.string.anniversary_time_zone),
                            type = SuperItemType.RightTextWithArrow(timeZoneId) {
                                // Pushes the zone list as a fixed-height page. Picking a zone
                                // stores its id and pops back to this page, where the row text
                                // shows the new id.
                                dateSheet.push(zoneTitle, BottomSheetHeight.Fixed(ZoneListHeight)) { innerEnabled ->
                                    AnniversaryTimeZones(timeZoneId, innerEnabled, { timeZoneId = it; dateSheet.pop() })
                                }
                            },
                            enabled = sheetEnabled
                        )
                    }
                    // 仅精确时间时显示时分秒输入；非精确时间在确认时固定为 noon。
                    if (isExactMoment) {
                        // The three fields share the row width equally.
                        Row(horizontalArrangement = Arrangement.spacedBy(DateSheetGap), verticalAlignment = Alignment.Top) {
                            AnniversaryTimeField(hour, { hour = it }, R.string.anniversary_hour, sheetEnabled, Modifier.weight(1f))
                            AnniversaryTimeField(minute, { minute = it }, R.string.anniversary_minute, sheetEnabled, Modifier.weight(1f))
                            AnniversaryTimeField(second, { second = it }, R.string.anniversary_second, sheetEnabled, Modifier.weight(1f))
                        }
                    }
                    // Validation runs before this click: when exact time is on, the button is
                    // enabled only while all three parts parse, so requireNotNull cannot fail
                    // here. The sheet closes only if the caller invokes the passed callback.
                    TextButton(onClick = {
                        val time = if (isExactMoment) LocalTime.of(requireNotNull(safeHour), requireNotNull(safeMinute), requireNotNull(safeSecond)) else LocalTime.NOON
                        val date = LocalDate.parse(selectedDate).atTime(time)
                        val zone = ZoneId.of(timeZoneId)
                        // 仅在目标时区仍是原时区时复用原偏移，其他场景交给系统根据本地时钟计算。
                        val offset = if (zone == initial.zone) initial.offset else null
                        val result = ZonedDateTime.ofLocal(date, zone, offset)
                        latestOnConfirm(result, isExactMoment) { dateSheet.dismiss() }
                    }, enabled = sheetEnabled && (!isExactMoment || confirmEnabled)) { Text(stringResource(R.string.anniversary_confirm)) }
                }
            }
        }
    }
    // Renders the sheet stack with the app's paper color as background, and forwards dismissal to
    // onDismiss.
    BottomSheetContainerView(dateSheet, enabled = enabled, background = LocalAppPreferences.current.paperColor.color, onDismissed = onDismiss)
}

/**
 * Typing "5a" stores "5", and pasting "123" stores "12". Values such as "75" still pass this
 * filter and are rejected by the range checks at confirm.
 */
@Composable
private fun AnniversaryTimeField(value: String, onChange: (String) -> Unit, label: Int, enabled: Boolean, modifier: Modifier) {
    // 时间字段仅接收最多两位数字，具体合法性在确认前统一校验。
    IPlanTextField(value, { onChange(it.filter { ch -> ch in '0'..'9' }.take(2)) }, stringResource(label), modifier, enabled = enabled, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
}

@Composable
private fun AnniversaryTimeZones(selected: String, enabled: Boolean, onSelected: (String) -> Unit) {
    // The search text is saveable, so it is kept across configuration changes while the zone page
    // is open.
    var keyword by rememberSaveable { mutableStateOf("") }
    // 可选时区列表额外补入 UTC。
    val zoneIds = remember { (ZoneId.getAvailableZoneIds() + "UTC").sorted() }
    // Recomputed only when the keyword changes. The check ignores case and trims the keyword, so
    // "tokyo" matches "Asia/Tokyo", and a blank keyword keeps every id.
    val visibleZoneIds = remember(zoneIds, keyword) {
        zoneIds.filter { it.contains(keyword.trim(), ignoreCase = true) }
    }
    Column(Modifier.fillMaxSize().imePadding().padding(horizontal = DateSheetInset)) {
        IPlanTextField(keyword, { keyword = it }, stringResource(R.string.anniversary_time_zone), enabled = enabled)
        LazyColumn(Modifier.weight(1f)) {
            // Keying rows by zone id keeps item identity stable as filtering adds and removes
            // rows.
            items(visibleZoneIds, key = { it }) { zoneId ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The row is marked by string equality with the current timeZoneId. Tapping it
                    // reports the id, and the caller stores it and pops the page.
                    RadioButton(selected = zoneId == selected, onClick = { onSelected(zoneId) }, enabled = enabled)
                    Text(zoneId)
                }
            }
        }
    }
}
