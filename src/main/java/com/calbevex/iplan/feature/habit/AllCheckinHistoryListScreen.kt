/*
 * Shows every check-in recorded for one habit as a swipeable list, newest first, with a top-bar
 * action to add a new check-in and a confirm dialog for deleting one. Records come from the shared
 * core snapshot, filtered by `habit_id`. Each row's label is worked out against a `today` state.
 * That state is refreshed on resume and again just after each midnight, so the "today" and
 * "yesterday" labels stay correct. A swipe-to-delete only records a pending id. The dialog at the
 * end does the actual write through the data store, and only while writes are allowed.
 */
package com.calbevex.iplan.feature.habit

import android.text.format.DateFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.calbevex.iplan.R
import com.calbevex.iplan.app.LocalAppPreferences
import com.calbevex.iplan.app.PageId
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.LocalCoreSnapshot
import com.calbevex.iplan.data.LocalEntity
import com.calbevex.iplan.data.LocalDataStoreOwner
import com.calbevex.iplan.data.localDateTime
import com.calbevex.iplan.feature.ScreenActions
import com.calbevex.iplan.ui.components.AppIcon
import com.calbevex.iplan.ui.components.ButtonAction
import com.calbevex.iplan.ui.components.CenterActionDialog
import com.calbevex.iplan.ui.components.CenterDialogAction
import com.calbevex.iplan.ui.components.CommonTopBar
import com.calbevex.iplan.ui.components.pageWindowInsets
import kotlinx.coroutines.delay
import java.time.Duration
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Used both as the list's outer padding and as the horizontal padding of each row's text.
 */
internal val HistoryInset = 16.dp
private val HistoryBottomInset = 28.dp

private val HistoryEmptyInset = 32.dp

private val HistoryEmptyTextSize = 15.sp

/**
 * Passed to `HabitRecordSwipeRow` as the fixed height of every row.
 */
internal val HistoryRowHeight = 48.dp

internal val HistoryRowTextSize = 16.sp

@Composable
fun AllCheckinHistoryListScreen(
    id: String,
    actions: ScreenActions,
) {
    val snapshot = LocalCoreSnapshot.current
    val dataStore = LocalDataStoreOwner.current
    val checkIns = snapshot.get(CoreKind.HabitCheckIn)
    // Recomputed only when the habit id or the check-in collection changes. Rows are sorted by
    // `check_in_at` descending, and ties are broken by entity id descending, so the order is
    // stable. Nullable comparisons treat null as smallest, so records without a timestamp sort
    // last.
    val records = remember(id, checkIns) {
        checkIns
            .filter { it.text("habit_id") == id }
            .sortedWith(
                compareByDescending<LocalEntity> { it.number("check_in_at") }
                    .thenByDescending { it.id },
            )
    }
    // One flag gates both the swipe delete and the dialog's buttons. No delete can start while the
    // store is busy or loading, or after a refresh error.
    val canWrite = !dataStore.busy && !dataStore.accountBusy && !dataStore.loading &&
        dataStore.refreshError == null
    // Saved across recreation but keyed on the habit and the space. Switching either one drops a
    // pending delete that belongs to the other context.
    var pendingDeleteId by rememberSaveable(id, snapshot.spaceId) { mutableStateOf<String?>(null) }
    val deleteLabel = stringResource(R.string.habit_config_action_delete)
    // Held as state so that row labels recompose when the day changes. The resume hook covers time
    // that passed while the screen was in the background.
    val today = remember { mutableStateOf(LocalDate.now()) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        today.value = LocalDate.now()
    }
    // Refresh "today" right after the next midnight.
    LaunchedEffect(today.value) {
        val now = ZonedDateTime.now()
        val nextMidnight = today.value.plusDays(1L).atStartOfDay(now.zone)
        // The delay is the time left until the zone's next start of day. For example, at 23:59:30
        // the wait is 30000 ms. The floor of 1 ms keeps the delay positive. Writing `today.value`
        // changes this effect's key, which restarts it for the following midnight.
        delay(Duration.between(now, nextMidnight).toMillis().coerceAtLeast(1L))
        today.value = LocalDate.now()
    }
    val locale = LocalConfiguration.current.locales[0]
    val todayLabel = stringResource(R.string.habit_checkin_today)
    val yesterdayLabel = stringResource(R.string.habit_checkin_yesterday)
    // Each formatter turns a pattern skeleton into the locale's preferred pattern. They are
    // rebuilt only when the locale changes.
    val timeFormat = remember(locale) { locale.historyDateFormat("jm") }
    val sameYearFormat = remember(locale) { locale.historyDateFormat("MMMdjm") }
    val otherYearFormat = remember(locale) { locale.historyDateFormat("yMMMdjm") }
    val appPreferences = LocalAppPreferences.current
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(appPreferences.paperColor.color)
            .pageWindowInsets(),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            CommonTopBar(
                title = stringResource(R.string.habit_checkin_records_title),
                onBack = actions.back,
                actions = listOf(ButtonAction("打卡", AppIcon.Add) { actions.openEntity(PageId.CheckIn, id) }),
            )
            LazyColumn(
                contentPadding = PaddingValues(
                    start = HistoryInset,
                    top = HistoryInset,
                    end = HistoryInset,
                    bottom = HistoryBottomInset,
                ),
            ) {
                // Keying rows by record id keeps each row's swipe state with its own record when
                // the list reorders or shrinks.
                itemsIndexed(records, key = { _, record -> record.id }) { index, record ->
                    val timestamp = record.number("check_in_at")?.localDateTime()
                    // The label is picked from the record's date relative to `today`. A check-in
                    // from today or from the previous day shows that word plus the time only. An
                    // earlier date in the current year shows month, day and time, and any other
                    // year adds the year. A record with no timestamp gets an empty label.
                    val text = timestamp?.let {
                        val date = it.toLocalDate()
                        when {
                            date == today.value -> "$todayLabel ${timeFormat.format(it)}"
                            date == today.value.minusDays(1L) -> "$yesterdayLabel ${timeFormat.format(it)}"
                            date.year == today.value.year -> sameYearFormat.format(it)
                            else -> otherYearFormat.format(it)
                        }
                    }.orEmpty()
                    // Per-row state, so opening one row's swipe leaves the other rows unchanged.
                    var swipedOpen by remember { mutableStateOf(false) }
                    HabitRecordSwipeRow(
                        height = HistoryRowHeight,
                        first = index == 0,
                        last = index == records.lastIndex,
                        deleteLabel = deleteLabel,
                        canDelete = canWrite,
                        swipeOpen = swipedOpen,
                        onSwipeOpenChange = { swipedOpen = it },
                        onRequestDelete = { pendingDeleteId = record.id },
                    ) {
                        // A tap on an open row only closes the swipe. It opens the check-in's page
                        // only when the row is already closed.
                        Box(Modifier.matchParentSize().clickable { if (swipedOpen) swipedOpen = false else actions.openEntity(PageId.CheckIn, record.id) })
                        Text(
                            text = text,
                            modifier = Modifier
                                .align(Alignment.CenterStart)
                                .padding(horizontal = HistoryInset),
                            color = Color.Black,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = TextStyle(
                                fontSize = HistoryRowTextSize,
                                fontWeight = FontWeight.Medium,
                            ),
                        )
                    }
                }
            }
        }
        // Drawn over the empty list, centred in the whole page box rather than below the top bar.
        if (records.isEmpty()) {
            Text(
                text = stringResource(R.string.habit_checkin_empty_message),
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = HistoryEmptyInset),
                color = habitCardMuted,
                textAlign = TextAlign.Center,
                style = TextStyle(
                    fontSize = HistoryEmptyTextSize,
                    fontWeight = FontWeight.Medium,
                ),
            )
        }
    }
    // The dialog shows only while the pending id still matches a listed record. If that record
    // vanished some other way, the dialog disappears, but the saved id is not cleared.
    val pendingId = pendingDeleteId?.takeIf { id -> records.any { it.id == id } }
    if (pendingId != null) {
        // Confirming clears the pending id before starting the write, so the dialog closes at
        // once. Cancel and dismiss clear it too. The `enabled = canWrite` flag is applied to the
        // dialog as well, so a write can't be confirmed while the store is unavailable.
        CenterActionDialog(
            title = stringResource(R.string.habit_checkin_delete_confirm_title),
            message = stringResource(R.string.habit_checkin_delete_confirm_message),
            actions = listOf(
                CenterDialogAction(
                    text = deleteLabel,
                    destructive = true,
                    onClick = {
                        pendingDeleteId = null
                        dataStore.write { repository -> repository.delete(CoreKind.HabitCheckIn, pendingId) }
                    },
                ),
                CenterDialogAction(
                    text = stringResource(R.string.habit_config_action_cancel),
                    onClick = { pendingDeleteId = null },
                ),
            ),
            onDismiss = { pendingDeleteId = null },
            enabled = canWrite,
        )
    }
}

/**
 * Asks the platform for the best pattern for the skeleton in this locale, then builds a
 * `java.time` formatter with that pattern and the same locale.
 */
private fun Locale.historyDateFormat(skeleton: String): DateTimeFormatter =
    DateTimeFormatter.ofPattern(DateFormat.getBestDateTimePattern(this, skeleton), this)
