/*
 * Lists every record of one habit metric, newest first, as swipeable rows in a lazy list. The
 * records come from the current core snapshot, filtered by metric_id and sorted by recorded_at and
 * then id, both descending. Tapping a row opens the record sheet. Swiping reveals a delete action
 * that only arms a confirmation dialog, and the dialog performs the data store delete. Only one
 * row can be swiped open at a time, and the screen tracks which one through a single shared record
 * id.
 */
package com.calbevex.iplan.feature.habit

import android.icu.text.DisplayContext
import android.icu.text.RelativeDateTimeFormatter
import android.icu.util.ULocale
import android.text.format.DateFormat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.LocalCoreSnapshot
import com.calbevex.iplan.data.LocalDataStoreOwner
import com.calbevex.iplan.data.LocalEntity
import com.calbevex.iplan.feature.ScreenActions
import com.calbevex.iplan.ui.components.AppIcon
import com.calbevex.iplan.ui.components.CenterActionDialog
import com.calbevex.iplan.ui.components.CenterDialogAction
import com.calbevex.iplan.ui.components.CommonTopBar
import com.calbevex.iplan.ui.components.IPlanIcon
import com.calbevex.iplan.ui.components.pageWindowInsets

import java.text.NumberFormat
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Records from zero through this many calendar days ago get a relative day title. Older records
 * show only their absolute time.
 */
private const val MetricRelativeLastDay = 5L
private val MetricRecordsInset = 16.dp
private val MetricRecordsBottomInset = 28.dp
private val MetricRecordHeight = 54.dp
private val MetricRecordTitleSize = 16.sp
private val MetricRecordSubtitleSize = 12.sp
private val MetricRecordSubtitleGap = 1.dp
private val MetricRecordValueSize = 15.sp
private val MetricRecordValueMaxWidth = 150.dp
private val MetricRecordArrowSize = 12.dp
private val MetricRecordArrowGap = 8.dp
private val MetricRecordsEmptyInset = 32.dp
private val MetricRecordsEmptySize = 15.sp

/** 单个度量的全部记录，新记录在上。 */
@Composable
fun HabitMetricRecordsScreen(id: String, actions: ScreenActions) {
    val snapshot = LocalCoreSnapshot.current
    val dataStore = LocalDataStoreOwner.current
    // The metric can be missing from the snapshot. Then the records list is empty, the title is
    // blank and the empty message is shown.
    val metric = snapshot.find(CoreKind.HabitMetric, id)
    // The filter and sort rerun whenever the snapshot or metric id changes. Records without
    // recorded_at sort last, because compareByDescending treats null as the smallest value.
    // Sorting by id breaks ties so equal timestamps keep a stable order.
    val records = remember(snapshot, metric?.id) {
        metric?.let {
            snapshot.related(CoreKind.HabitMetricRecord, "metric_id", it.id)
                .sortedWith(compareByDescending<LocalEntity> { row -> row.number("recorded_at") }.thenByDescending { row -> row.id })
        }.orEmpty()
    }
    val openRecordForm = rememberOpenHabitMetricRecordSheet()
    val spaceId = snapshot.spaceId
    // The open swipe row is plain state and is lost on configuration change. The pending delete id
    // is saveable, so an open confirmation dialog survives recreation. Both reset when the metric
    // id or space changes.
    var openedSwipeRecordId by remember(id, spaceId) { mutableStateOf<String?>(null) }
    var pendingDeleteRecordId by rememberSaveable(id, spaceId) { mutableStateOf<String?>(null) }
    val deleteLabel = stringResource(R.string.habit_config_action_delete)
    val locale = LocalConfiguration.current.locales[0]
    // Today and the zone are read on every recomposition, so day differences follow the device
    // calendar and time zone.
    val today = LocalDate.now()
    val zone = ZoneId.systemDefault()
    // Same-year records use the year-less skeleton. All others use the skeleton with the year.
    val absoluteFormatter = remember(locale) { metricDateFormatter(locale, "MMMMdjmm") }
    val absoluteWithYearFormatter = remember(locale) { metricDateFormatter(locale, "yMMMMdjmm") }
    val relativeFormatter = remember(locale) {
        RelativeDateTimeFormatter.getInstance(
            ULocale.forLocale(locale),
            null,
            RelativeDateTimeFormatter.Style.LONG,
            DisplayContext.CAPITALIZATION_NONE,
        )
    }
    // Grouping is off and up to 16 fraction digits are kept, so 1234.5 prints as "1234.5" rather
    // than with separators or rounding.
    val valueFormatter = remember(locale) { NumberFormat.getNumberInstance(locale).apply { isGroupingUsed = false; maximumFractionDigits = 16 } }

    Column(modifier = Modifier.fillMaxSize().background(LocalAppPreferences.current.paperColor.color).pageWindowInsets()) {
        CommonTopBar(
            title = metric?.metricNameWithUnit().orEmpty(),
            onBack = actions.back,
            showDivider = true,
        )
        // Weight makes the list or empty message fill the space left under the top bar.
        Box(modifier = Modifier.weight(1f).fillMaxSize()) {
            if (records.isEmpty()) {
                Text(
                    text = stringResource(R.string.habit_metric_record_empty_message),
                    modifier = Modifier.align(Alignment.Center).padding(horizontal = MetricRecordsEmptyInset),
                    color = habitCardMuted,
                    textAlign = TextAlign.Center,
                    style = TextStyle(
                        fontSize = MetricRecordsEmptySize,
                        fontWeight = FontWeight.Medium,
                    ),
                )
            } else {
                LazyColumn(
                    contentPadding = PaddingValues(
                        start = MetricRecordsInset,
                        top = MetricRecordsInset,
                        end = MetricRecordsInset,
                        bottom = MetricRecordsBottomInset,
                    ),
                ) {
                    // Keying by record id lets row state follow its record when the list reorders
                    // or an item is removed.
                    itemsIndexed(records, key = { _, record -> record.id }) { index, record ->
                        val recordedAt = record.number("recorded_at")
                            ?.metricRecordInstant()
                            ?.atZone(zone)
                        val absoluteTime = recordedAt?.let { it.format(if (it.year == today.year) absoluteFormatter else absoluteWithYearFormatter) }.orEmpty()
                        // This counts calendar days, not 24-hour spans. A record at 23:50
                        // yesterday is 1 day ago at 00:10 today. A future record gives a negative
                        // count, which gets no relative label.
                        val daysAgo = recordedAt?.let { ChronoUnit.DAYS.between(it.toLocalDate(), today) }
                        // A null result means the title falls back to the absolute time, with no
                        // subtitle.
                        val relativeTime = daysAgo?.let { relativeFormatter.metricRelativeDay(it) }
                        // Deleting is offered only while the data store reports
                        // habitConfigWritable.
                        HabitRecordSwipeRow(
                            height = MetricRecordHeight,
                            first = index == 0,
                            last = index == records.lastIndex,
                            deleteLabel = deleteLabel,
                            canDelete = dataStore.habitConfigWritable,
                            swipeOpen = openedSwipeRecordId == record.id,
                            onSwipeOpenChange = { opened ->
                                if (opened) openedSwipeRecordId = record.id
                                else if (openedSwipeRecordId == record.id) openedSwipeRecordId = null
                            },
                            onRequestDelete = {
                                openedSwipeRecordId = null
                                pendingDeleteRecordId = record.id
                            },
                        ) {
                            // The absolute time moves into the subtitle only when a relative title
                            // is shown, so it never appears twice.
                            MetricRecordContent(
                                title = relativeTime ?: absoluteTime,
                                subtitle = relativeTime?.let { absoluteTime },
                                value = record.number("value")?.let { valueFormatter.format(it) }.orEmpty(),
                                onClick = {
                                    if (openedSwipeRecordId != null) openedSwipeRecordId = null
                                    else metric?.let { openRecordForm(it.id, record.id) }
                                },
                            )
                        }
                    }
                }
            }
        }
    }

    // The dialog is shown only while the pending id still matches a loaded record. If that record
    // disappears from the snapshot, the dialog is hidden even though the id stays set.
    pendingDeleteRecordId
        ?.takeIf { recordId -> records.any { it.id == recordId } }
        ?.let { recordId ->
            val closeDelete = { pendingDeleteRecordId = null }
            // Confirming clears the pending id before the write is queued. Cancel and dismiss only
            // clear it. The dialog's enabled flag follows the same writable check as the swipe
            // delete.
            CenterActionDialog(
                title = stringResource(R.string.habit_metric_record_delete_confirm_title),
                message = stringResource(R.string.habit_metric_record_delete_confirm_message),
                actions = listOf(
                    CenterDialogAction(
                        text = deleteLabel,
                        destructive = true,
                        onClick = {
                            closeDelete()
                            dataStore.write { repository ->
                                repository.delete(CoreKind.HabitMetricRecord, recordId)
                            }
                        },
                    ),
                    CenterDialogAction(
                        text = stringResource(R.string.habit_config_action_cancel),
                        onClick = closeDelete,
                    ),
                ),
                onDismiss = closeDelete,
                enabled = dataStore.habitConfigWritable,
            )
        }
}

/**
 * The skeleton is turned into the locale's best pattern. Its 'j' field picks 12- or 24-hour time
 * for that locale.
 */
private fun metricDateFormatter(locale: Locale, skeleton: String): DateTimeFormatter =
    DateTimeFormatter.ofPattern(DateFormat.getBestDateTimePattern(locale, skeleton), locale)

/**
 * A day count of 0 gives the "this day" form and 1 gives the "last day" form. Counts from 2
 * through MetricRelativeLastDay give a numeric "N days ago". Any other count, including negative
 * ones, returns null.
 */
private fun RelativeDateTimeFormatter.metricRelativeDay(daysAgo: Long): String? =
    when (daysAgo) {
        0L -> format(RelativeDateTimeFormatter.Direction.THIS, RelativeDateTimeFormatter.AbsoluteUnit.DAY)
        1L -> format(RelativeDateTimeFormatter.Direction.LAST, RelativeDateTimeFormatter.AbsoluteUnit.DAY)
        in 2..MetricRelativeLastDay -> format(
            daysAgo.toDouble(),
            RelativeDateTimeFormatter.Direction.LAST,
            RelativeDateTimeFormatter.RelativeUnit.DAYS,
        )
        else -> null
    }

/**
 * Lays out one record row with the title and an optional subtitle on the left, and the value and a
 * trailing arrow on the right. The row fills the height of the swipe row that contains it.
 */
@Composable
internal fun MetricRecordContent(title: String, subtitle: String?, value: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxSize()
            // 整行都可点，不只靠箭头那点小图标。
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = MetricRecordsInset),
        horizontalArrangement = Arrangement.spacedBy(MetricRecordsInset),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f lets the text column take whatever width the value group leaves, keeping the
        // value pinned to the end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(MetricRecordSubtitleGap),
        ) {
            Text(
                text = title,
                color = habitCardInk,
                style = TextStyle(
                    fontSize = MetricRecordTitleSize,
                    fontWeight = FontWeight.Medium,
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // With no subtitle, the title alone is centred vertically in the row.
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    color = habitCardSecondary,
                    style = TextStyle(fontSize = MetricRecordSubtitleSize),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(MetricRecordArrowGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The value is capped at MetricRecordValueMaxWidth and ellipsized beyond it, so a very
            // long number cannot crowd out the title.
            Text(
                text = value,
                color = habitCardSecondary,
                style = TextStyle(fontSize = MetricRecordValueSize),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.widthIn(max = MetricRecordValueMaxWidth),
            )
            // 箭头只是“查看详情”的提示，不单独承载点击热区。
            IPlanIcon(
                AppIcon.Arrow,
                null,
                Modifier.size(MetricRecordArrowSize),
                habitCardMuted,
            )
        }
    }
}
