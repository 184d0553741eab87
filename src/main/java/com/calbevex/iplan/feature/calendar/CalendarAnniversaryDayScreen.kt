/*
 * Shows the anniversaries that fall on one ISO date. The date is parsed, and a calendar snapshot
 * limited to anniversaries is built on a background dispatcher. Only that one day's occurrences
 * are kept from it. Each occurrence is then looked up in the core snapshot and drawn as a card
 * with its date text, year count, countdown status, theme, category and recurrence. The list
 * starts empty and is recomputed whenever the core snapshot or the day changes.
 */
package com.calbevex.iplan.feature.calendar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource

import com.calbevex.iplan.R
import com.calbevex.iplan.app.PageId
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.LocalCoreSnapshot
import com.calbevex.iplan.data.LocalDataStoreOwner
import com.calbevex.iplan.feature.ScreenActions
import com.calbevex.iplan.feature.anniversary.AnniversaryCard
import com.calbevex.iplan.feature.anniversary.AnniversaryTheme
import com.calbevex.iplan.feature.anniversary.anniversaryDateText
import com.calbevex.iplan.feature.anniversary.anniversaryDayStatus
import com.calbevex.iplan.feature.anniversary.recurrenceLabel
import com.calbevex.iplan.feature.anniversary.rememberAnniversaryNow
import com.calbevex.iplan.ui.components.CommonTopBar
import com.calbevex.iplan.ui.components.EmptyState
import com.calbevex.iplan.ui.components.PaperBackground
import com.calbevex.iplan.ui.components.pageWindowInsets

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Lists the anniversaries that occur on the given ISO date. */
@Composable
fun CalendarAnniversaryDayScreen(date: String, actions: ScreenActions) {
    val snapshot = LocalCoreSnapshot.current
    // The parse throws if the string is not an ISO date, and nothing here catches it.
    val day = LocalDate.parse(date)
    val epochDay = day.toEpochDay()
    val now = rememberAnniversaryNow()
    val owner = LocalDataStoreOwner.current
    // Only a non-null, active membership counts as pro; the flag is later passed to the card
    // theme.
    val pro = owner.cloudState.membership?.active == true
    // Because the initial value is an empty list, the empty state is shown until the background
    // computation finishes.
    val values = produceState(emptyList<CalendarAnniversary>(), snapshot, epochDay) {
        value = withContext(Dispatchers.Default) {
            // Only anniversaries are wanted here, so the other entry kinds are switched off.
            buildCalendarSnapshot(
                snapshot,
                emptySet(),
                CalendarOptions(completed = false, planned = false, notes = false),
                emptyMap(),
            )
                .occurrences(epochDay, epochDay + 1)[epochDay].orEmpty()
        }
    }

    PaperBackground(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().pageWindowInsets(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The first configured locale formats the subtitle, so the date's wording follows the
            // device language.
            val locale = LocalConfiguration.current.locales[0]
            CommonTopBar(
                title = stringResource(R.string.anniversary_day_title),
                onBack = actions.back,
                subtitle = day.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale)),
            )
            // The weight makes the list take all the height left below the top bar.
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(CalendarPanelMetrics.pageInset),
                verticalArrangement = Arrangement.spacedBy(CalendarPanelMetrics.panelInset),
            ) {
                // This message appears both for a day with no anniversaries and while the list is
                // still loading.
                if (values.value.isEmpty()) item { EmptyState(stringResource(R.string.anniversary_day_title), "这一天没有纪念日") }
                // Keying rows by id keeps each card's identity stable when the list is recomputed.
                items(values.value, key = { it.id }) { item ->
                    val entity = snapshot.find(CoreKind.Anniversary, item.id) ?: return@items
                    // For example, an occurrence five years after the original year gives 5, and a
                    // year count is appended to the date text.
                    val years = item.occurrenceYear - item.occurred.year
                    var secondary = anniversaryDateText(item.occurrence, entity.flag("has_exact_time"))
                    // A result of zero means this is the original occurrence itself, so no year
                    // count is shown.
                    if (years != 0) {
                        secondary += " · " + stringResource(R.string.anniversary_year_count_format, years)
                    }
                    // A missing category falls back to the uncategorized label.
                    val category = snapshot.find(CoreKind.AnniversaryCategory, entity.text("category_id"))
                        ?.title ?: stringResource(R.string.anniversary_uncategorized)
                    val recurrence = stringResource(recurrenceLabel(entity.text("recurrence")))
                    // The weekday countdown mode only applies when years is zero; later
                    // recurrences always use the default status calculation.
                    val weekdays = years == 0 &&
                        entity.text("countdown_mode_raw_value") == "weekdays"
                    AnniversaryCard(
                        title = entity.title,
                        date = secondary,
                        status = anniversaryDayStatus(
                            item.occurrence,
                            weekdays,
                            now,
                        ),
                        theme = AnniversaryTheme.fromWire(entity.text("card_theme_raw_value"))
                            .available(pro),
                        footer = "$category · $recurrence",
                        onClick = { actions.openEntity(PageId.AnniversaryDetail, item.id) },
                    )
                }
            }
        }
    }
}
