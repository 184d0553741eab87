/*
 * Shows the user's notes as a filterable, sortable list or grid, and lets the user open a note,
 * create one, or change the display and sort order. NoteListScreen reads the core snapshot and
 * turns it into NoteListEntry rows with noteListEntries. It then filters them by the selected
 * category chip and sorts them with the chosen NoteListOrder. Each row becomes a NoteListCard,
 * whose time line comes from noteTimeText. Changing the filter or the order first scrolls the
 * shared grid state back to the top, so the new result is shown from its first item.
 */
package com.calbevex.iplan.feature

import android.icu.text.DisplayContext
import android.icu.text.RelativeDateTimeFormatter
import android.icu.util.ULocale
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calbevex.iplan.R
import com.calbevex.iplan.app.LocalAppPreferences
import com.calbevex.iplan.app.PageId
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.CoreSnapshot
import com.calbevex.iplan.data.LocalCoreSnapshot
import com.calbevex.iplan.data.LocalEntity
import com.calbevex.iplan.ui.components.AppContextMenuGroup
import com.calbevex.iplan.ui.components.AppContextMenuOption
import com.calbevex.iplan.ui.components.AppContextMenuView
import com.calbevex.iplan.ui.components.AppIcon
import com.calbevex.iplan.ui.components.ButtonAction
import com.calbevex.iplan.ui.components.CommonTopBar
import com.calbevex.iplan.ui.components.IPlanButtonGroup
import com.calbevex.iplan.ui.components.IPlanCard
import com.calbevex.iplan.ui.components.IPlanDimensions
import com.calbevex.iplan.ui.components.IPlanFloatingAddButton
import com.calbevex.iplan.ui.components.PaperBackground
import com.calbevex.iplan.ui.components.floatingControlShadow
import com.calbevex.iplan.ui.components.pageWindowInsets
import com.calbevex.iplan.ui.theme.IPlanColors
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Chip keys for the two built-in filters; they share one map with real category ids, so the filter
 * is a single string.
 */
private const val AllNotes = "all"
private const val UncategorizedNotes = "uncategorized"
private const val PaperWidthToHeight = 0.75f
/**
 * Fixed day counts used as thresholds and divisors in noteTimeText, so month and year spans are
 * approximate, not calendar-exact.
 */
private const val ApproximateMonthDays = 30L
private const val ApproximateYearDays = 365L
private val ListInset = 16.dp
private val ListGap = 12.dp
private val ListCardHeight = 128.dp
private val GridInset = 32.dp
private val GridColumnGap = 32.dp
private val GridRowGap = 33.dp
private val PreviewLineHeight = 17.sp
private val CardTitleLineHeight = 20.sp
private val MetadataLineHeight = 15.sp
private val SummaryGap = 10.dp
private val CategoryGap = 8.dp
private val OptionMenuMinWidth = 250.dp
/**
 * Bottom content padding of the grid, which leaves empty space below the last row where the
 * floating add button sits at the bottom end.
 */
private val BottomInset = 112.dp

@Composable
fun NoteListScreen(
    onBack: (() -> Unit)?,
    onMenu: (() -> Unit)?,
    onPage: (PageId) -> Unit,
    onEntity: (PageId, String) -> Unit,
    onCreateNote: (String?) -> Unit,
    footer: @Composable BoxScope.() -> Unit = {}
) {
    val snapshot = LocalCoreSnapshot.current
    val preferences = LocalAppPreferences.current
    val style = preferences.noteListDisplayStyle
    // Order and filter key survive configuration changes through rememberSaveable; the display
    // style is kept in app preferences instead.
    var order by rememberSaveable { mutableStateOf(NoteListOrder.Modified) }
    var selectedCategoryKey by rememberSaveable { mutableStateOf(AllNotes) }
    val gridState = rememberLazyGridState()
    // Entries are rebuilt only when a new snapshot instance arrives, and counts only when the
    // entries change.
    val notes = remember(snapshot) { noteListEntries(snapshot) }
    val categories = snapshot.get(CoreKind.NoteCategory)
    val categoryCounts = remember(notes) {
        // Notes whose category could not be resolved have a null categoryId, so the null key holds
        // the uncategorized count.
        notes.groupingBy { it.categoryId }.eachCount()
    }
    val allLabel = stringResource(R.string.note_filter_all)
    val uncategorizedLabel = stringResource(R.string.anniversary_uncategorized)
    // buildMap keeps insertion order, so the chips appear as All, then Uncategorized, then
    // categories in snapshot order. The Uncategorized chip is added only when at least one note
    // has a category. If every note is uncategorized, that chip would show the same notes as All.
    val categoryLabels = buildMap {
        put(AllNotes, allLabel)
        if (notes.any { it.categoryId != null }) put(UncategorizedNotes, uncategorizedLabel)
        categories.forEach { put(it.id, it.title) }
    }
    // Falls back to all notes when the selected category no longer exists.
    val filter = selectedCategoryKey.takeIf { it in categoryLabels } ?: AllNotes
    // Writes the fallback back into saved state, so a deleted category does not come back if a
    // category with the same key reappears later.
    LaunchedEffect(filter) { selectedCategoryKey = filter }
    // Sorting happens after filtering, so the comparator only sees the visible notes.
    val visibleNotes = remember(notes, filter, order) {
        notes.filter { note ->
            when (filter) {
                AllNotes -> true
                UncategorizedNotes -> note.categoryId == null
                else -> note.categoryId == filter
            }
        }.sortedWith(order.comparator())
    }
    PaperBackground(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().pageWindowInsets(),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            CommonTopBar(
                title = stringResource(R.string.main_tab_notes_title),
                onBack = onBack, onMenu = onMenu,
                trailingContent = {
                    NoteListOptions(style, order, preferences::setNoteListDisplayStyle) { newOrder ->
                        if (order != newOrder) {
                            gridState.requestScrollToItem(0, 0)
                            order = newOrder
                        }
                    }
                }
            )
            HorizontalFilterRow(horizontalInset = ListInset) {
                categoryLabels.forEach { (key, label) ->
                    item(key = key) {
                        HorizontalFilterChip(
                            label,
                            when (key) {
                                // The All chip counts every entry, and each other chip reads its
                                // count from categoryCounts, falling back to 0 for a category that
                                // has no notes.
                                AllNotes -> notes.size
                                UncategorizedNotes -> categoryCounts[null] ?: 0
                                else -> categoryCounts[key] ?: 0
                            },
                            filter == key
                        ) {
                            // Tapping the already selected chip does nothing, so the scroll
                            // position is kept.
                            if (filter != key) {
                                gridState.requestScrollToItem(0, 0)
                                selectedCategoryKey = key
                            }
                        }
                    }
                }
                // This trailing chip has no count and no selected state; it only navigates to
                // category management.
                item {
                    HorizontalFilterChip(
                        stringResource(R.string.anniversary_manage_categories)
                    ) { onPage(PageId.NoteCategories) }
                }
            }
            Text(
                text = stringResource(
                    R.string.note_list_summary_format,
                    categoryLabels.getValue(filter), visibleNotes.size,
                    stringResource(order.label)
                ),
                modifier = Modifier.padding(horizontal = ListInset, vertical = SummaryGap),
                color = IPlanColors.secondary, fontSize = 12.sp
            )
            Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                // An empty category shows its own message, while an empty All view shows the
                // general empty-list message.
                if (visibleNotes.isEmpty()) Text(
                    stringResource(
                        if (filter == AllNotes) R.string.note_list_empty_message
                        else R.string.note_category_empty
                    ),
                    modifier = Modifier.align(Alignment.Center), color = IPlanColors.secondary
                ) else LazyVerticalGrid(
                    columns = GridCells.Fixed(style.columns), modifier = Modifier.fillMaxSize(),
                    state = gridState,
                    contentPadding = PaddingValues(
                        start = if (style == NoteListDisplayStyle.Grid) GridInset else ListInset,
                        top = 0.dp,
                        end = if (style == NoteListDisplayStyle.Grid) GridInset else ListInset,
                        bottom = BottomInset
                    ),
                    verticalArrangement = Arrangement.spacedBy(
                        if (style == NoteListDisplayStyle.Grid) GridRowGap else ListGap),
                    horizontalArrangement = Arrangement.spacedBy(
                        if (style == NoteListDisplayStyle.Grid) GridColumnGap else 0.dp)) {
                    // Notes are keyed by id, so items keep their state when sorting or filtering
                    // moves them.
                    items(visibleNotes, key = { it.id }) { note ->
                        NoteListCard(note, style, noteTimeText(order, style, note)) {
                            onEntity(PageId.NoteEditor, note.id)
                        }
                    }
                }
                // The footer is drawn after the grid and before the add button, so in this Box it
                // sits above the grid and below the button.
                footer()
                IPlanFloatingAddButton(
                    onClick = { onCreateNote(filter.takeUnless {
                        it == AllNotes || it == UncategorizedNotes
                    }) },
                    modifier = Modifier.align(Alignment.BottomEnd)
                        .padding(end = 24.dp, bottom = 20.dp).floatingControlShadow()
                )
            }
        }
    }
}

@Composable
private fun NoteListOptions(
    style: NoteListDisplayStyle,
    order: NoteListOrder,
    onStyle: (NoteListDisplayStyle) -> Unit,
    onOrder: (NoteListOrder) -> Unit
) {
    // The menu's open state is local and not saved, so a configuration change closes the menu.
    var menuVisible by remember { mutableStateOf(false) }
    val displayStyle = stringResource(R.string.note_display_style)
    Box(contentAlignment = Alignment.TopStart) {
        IPlanButtonGroup(
            listOf(ButtonAction(displayStyle, AppIcon.Grid) { menuVisible = true }),
            buttonSide = IPlanDimensions.topButtonSide
        )
        if (menuVisible) {
            // Options are identified by enum name and converted back with valueOf, so each option
            // id must match an entry name exactly.
            AppContextMenuView(
                groups = listOf(
                    AppContextMenuGroup.SingleSelection(
                        NoteListDisplayStyle.entries.map { value ->
                            AppContextMenuOption(value.name, stringResource(value.label), value.icon)
                        }, style.name, displayStyle
                    ) { onStyle(NoteListDisplayStyle.valueOf(it)) },
                    AppContextMenuGroup.SingleSelection(
                        NoteListOrder.entries.map { value ->
                            AppContextMenuOption(value.name, stringResource(value.label))
                        }, order.name, stringResource(R.string.note_list_sort_title)
                    ) { onOrder(NoteListOrder.valueOf(it)) }
                ),
                minWidth = OptionMenuMinWidth,
                onDismiss = { menuVisible = false }
            )
        }
    }
}

@Composable
fun noteTimeText(order: NoteListOrder, style: NoteListDisplayStyle, note: NoteListEntry): String {
    // The first configured locale picks the formatter language, and the formatter is rebuilt only
    // when the locale or the style changes. Grid uses LONG wording and list uses SHORT.
    val locale = LocalResources.current.configuration.locales[0]
    val formatter = remember(locale, style) {
        RelativeDateTimeFormatter.getInstance(
            ULocale.forLocale(locale), null,
            if (style == NoteListDisplayStyle.Grid) {
                RelativeDateTimeFormatter.Style.LONG
            } else {
                RelativeDateTimeFormatter.Style.SHORT
            },
            DisplayContext.CAPITALIZATION_NONE
        )
    }
    // The value from order.time is multiplied by 1000 to get epoch milliseconds, so it is treated
    // as seconds.
    val target = (order.time(note) * 1000.0).toLong()
    val difference = System.currentTimeMillis() - target
    val distance = abs(difference)
    // A difference of zero or more means the time is in the past (LAST); a future time gives NEXT.
    val direction = if (difference >= 0L) {
        RelativeDateTimeFormatter.Direction.LAST
    } else {
        RelativeDateTimeFormatter.Direction.NEXT
    }
    // The largest unit whose span fits in the distance is chosen. Integer division then truncates,
    // so 13 days gives 1 week and 400 days gives 1 year.
    val (unitMilliseconds, relativeUnit) = when {
        distance >= TimeUnit.DAYS.toMillis(ApproximateYearDays) -> {
            TimeUnit.DAYS.toMillis(ApproximateYearDays) to
                RelativeDateTimeFormatter.RelativeUnit.YEARS
        }
        distance >= TimeUnit.DAYS.toMillis(ApproximateMonthDays) -> {
            TimeUnit.DAYS.toMillis(ApproximateMonthDays) to
                RelativeDateTimeFormatter.RelativeUnit.MONTHS
        }
        distance >= TimeUnit.DAYS.toMillis(7L) -> {
            TimeUnit.DAYS.toMillis(7L) to RelativeDateTimeFormatter.RelativeUnit.WEEKS
        }
        distance >= TimeUnit.DAYS.toMillis(1L) -> {
            TimeUnit.DAYS.toMillis(1L) to RelativeDateTimeFormatter.RelativeUnit.DAYS
        }
        distance >= TimeUnit.HOURS.toMillis(1L) -> {
            TimeUnit.HOURS.toMillis(1L) to RelativeDateTimeFormatter.RelativeUnit.HOURS
        }
        distance >= TimeUnit.MINUTES.toMillis(1L) -> {
            TimeUnit.MINUTES.toMillis(1L) to RelativeDateTimeFormatter.RelativeUnit.MINUTES
        }
        else -> TimeUnit.SECONDS.toMillis(1L) to RelativeDateTimeFormatter.RelativeUnit.SECONDS
    }
    // Example: a distance of 2.5 hours gives 9,000,000 / 3,600,000 = 2 hours. Anything under a
    // minute counts in seconds, and an exact match of the current time gives 0 seconds.
    val quantity = distance / unitMilliseconds
    val absoluteUnit = when (relativeUnit) {
        RelativeDateTimeFormatter.RelativeUnit.DAYS -> {
            RelativeDateTimeFormatter.AbsoluteUnit.DAY
        }
        RelativeDateTimeFormatter.RelativeUnit.WEEKS -> {
            RelativeDateTimeFormatter.AbsoluteUnit.WEEK
        }
        RelativeDateTimeFormatter.RelativeUnit.MONTHS -> {
            RelativeDateTimeFormatter.AbsoluteUnit.MONTH
        }
        RelativeDateTimeFormatter.RelativeUnit.YEARS -> {
            RelativeDateTimeFormatter.AbsoluteUnit.YEAR
        }
        else -> null
    }
    // A quantity of exactly one day, week, month or year uses the absolute phrase, such as the
    // previous week. If the formatter has no such phrase and returns null, the numeric form with 1
    // is used instead. Hours, minutes and seconds always use the numeric form.
    val relativeTime = if (quantity == 1L && absoluteUnit != null) {
        formatter.format(direction, absoluteUnit)
            ?: formatter.format(1.0, direction, relativeUnit)
    } else {
        formatter.format(quantity.toDouble(), direction, relativeUnit)
    }
    // The relative phrase is inserted into the order's own label, which says which timestamp it
    // describes.
    return stringResource(order.timeLabel, relativeTime)
}

@Composable
fun NoteListCard(
    note: NoteListEntry, style: NoteListDisplayStyle, time: String,
    onClick: () -> Unit
) {
    // A blank title falls back to the untitled label, and a missing category name falls back to
    // the uncategorized label.
    val title = note.title.ifBlank { stringResource(R.string.note_untitled) }
    val category = note.categoryName ?: stringResource(R.string.anniversary_uncategorized)
    // Only the low 24 bits of colorRgb are meant to carry the color; OR-ing in a full alpha byte
    // makes the card opaque.
    val color = Color(0xFF000000L.toInt() or note.colorRgb.toInt())
    // In grid style the whole column is clickable, including the title and time below the
    // paper-shaped card. In list style only the content inside the fixed-height card is clickable.
    if (style == NoteListDisplayStyle.Grid) {
        Column(
            modifier = Modifier.fillMaxWidth()
                .clickable(role = Role.Button, onClick = onClick),
            horizontalAlignment = Alignment.CenterHorizontally
        ) { IPlanCard(modifier = Modifier.fillMaxWidth().aspectRatio(PaperWidthToHeight),
            containerColor = color) { Column(modifier = Modifier.fillMaxSize().padding(ListInset)) {
                Text(note.preview, modifier = Modifier.weight(1f),
                    color = IPlanColors.ink, fontSize = 14.sp,
                    lineHeight = PreviewLineHeight,
                    overflow = TextOverflow.Ellipsis)
                // In grid style the category sits inside the card under the preview, and the time
                // goes below the title outside the card.
                NoteMetadata(category, Modifier.padding(top = CategoryGap))
            } }
            Text(
                text = title, modifier = Modifier.padding(top = 8.dp),
                color = IPlanColors.ink, fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = PreviewLineHeight,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            NoteMetadata(time, Modifier.padding(top = 4.dp))
        }
    } else IPlanCard(modifier = Modifier.fillMaxWidth().height(ListCardHeight),
        containerColor = color) {
        Column(
            modifier = Modifier.fillMaxSize().clickable(role = Role.Button, onClick = onClick)
                .padding(horizontal = ListInset, vertical = ListGap)
        ) {
            Text(
                text = title, color = IPlanColors.ink, fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = CardTitleLineHeight,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            // Runs of whitespace, including line breaks, are collapsed to single spaces, so the
            // two allowed lines show text and not blank lines.
            Text(
                text = note.preview.replace(Regex("\\s+"), " ").trim(),
                modifier = Modifier.padding(top = 5.dp).weight(1f),
                color = IPlanColors.ink, fontSize = 14.sp,
                lineHeight = PreviewLineHeight, maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(ListGap),
                verticalAlignment = Alignment.Top
            ) {
                // The category takes the remaining width, and the time is capped at 192dp, so a
                // long category is ellipsized before the time is.
                NoteMetadata(category, Modifier.weight(1f))
                NoteMetadata(time, Modifier.widthIn(max = 192.dp))
            }
        }
    }
}

@Composable
private fun NoteMetadata(text: String, modifier: Modifier = Modifier) {
    // Single-line secondary text shared by the category and time labels; overflow is ellipsized.
    Text(
        text = text, modifier = modifier, color = IPlanColors.secondary,
        fontSize = 12.sp, fontWeight = FontWeight.Medium,
        lineHeight = MetadataLineHeight,
        maxLines = 1, overflow = TextOverflow.Ellipsis
    )
}

private fun noteListEntries(snapshot: CoreSnapshot): List<NoteListEntry> {
    // Keeps one save per note: the one with the latest created_at, treating a missing value as
    // 0.0, with ties going to the larger id.
    val drafts = snapshot.get(CoreKind.NoteSave)
        .groupBy { it.text("note_id") }
        .mapValues { entry ->
            entry.value.maxWithOrNull(
                compareBy<LocalEntity> { it.number("created_at") ?: 0.0 }.thenBy { it.id }
            )
        }
    // Categories are indexed by id, so a note whose category_id matches no category gets a null
    // category and counts as uncategorized.
    val categories = snapshot.get(CoreKind.NoteCategory).associateBy(LocalEntity::id)
    return snapshot.get(CoreKind.ProjectNote).map { note ->
        val draft = drafts[note.id]
        val category = categories[note.text("category_id")]
        val plainContent = note.text("legacy_content")
        val createdAt = note.number("created_at") ?: 0.0
        NoteListEntry(
            id = note.id, title = note.text("title").trim(),
            // Strips object replacement characters from the preview text.
            preview = (draft?.let { NoteDocument.parse(it.text("content"))?.plainText }
                ?: plainContent).replace(NoteAttachmentCharacter.toString(), ""),
            categoryId = category?.id, categoryName = category?.title,
            colorRgb = (note.number("background_color_rgb")?.toLong() ?: 0xFFFDE8L),
            createdAt = createdAt, modifiedAt = draft?.number("created_at") ?: createdAt,
            savedSummary = plainContent
        )
    }
}
