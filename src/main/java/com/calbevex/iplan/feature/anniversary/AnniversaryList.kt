/*
 * Renders the anniversary list screen: a row of category filter chips, a lazy column of
 * anniversary cards, a floating add button and a delete confirmation dialog. Entities and
 * categories come from the core snapshot and data store provided through composition locals. The
 * entities are filtered by the chosen category, sorted by occurrence time, then split into
 * upcoming and recent groups around the current instant. Tapping a card opens the detail page
 * through onEntity, the add button opens the editor with a null id, and a long press stores an id
 * that makes the dialog appear on the next composition.
 */
package com.calbevex.iplan.feature.anniversary

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calbevex.iplan.R
import com.calbevex.iplan.app.PageId
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.CoreSnapshot
import com.calbevex.iplan.data.LocalCoreSnapshot
import com.calbevex.iplan.data.LocalEntity
import com.calbevex.iplan.data.LocalDataStoreOwner
import com.calbevex.iplan.feature.HorizontalFilterChip
import com.calbevex.iplan.feature.HorizontalFilterRow
import com.calbevex.iplan.ui.components.IPlanFloatingAddButton
import com.calbevex.iplan.ui.components.floatingControlShadow
import java.time.Instant

private val ListInset = 16.dp
private val ListGap = 12.dp
private val ListBottomInset = 100.dp

/**
 * Categories are ordered by sort_order, with created_at breaking ties; this order drives the chip
 * row.
 */
fun CoreSnapshot.anniversaryCategories(): List<LocalEntity> =
    get(CoreKind.AnniversaryCategory).sortedWith(compareBy({ it.number("sort_order") }, { it.number("created_at") }))

@Composable
fun AnniversaryList(onEntity: (PageId, String?) -> Unit) {
    val snapshot = LocalCoreSnapshot.current
    val dataStore = LocalDataStoreOwner.current
    // A null membership counts as not pro, the same as an inactive one; the card theme is then
    // limited through available(pro).
    val pro = dataStore.cloudState.membership?.active == true
    val entities = snapshot.get(CoreKind.Anniversary)
    val categories = remember(snapshot) { snapshot.anniversaryCategories() }
    // Counts are keyed by category_id, so entities a, a, b give {a=2, b=1}; a chip whose category
    // has no entities shows 0 through the elvis fallback.
    val categoryCounts = remember(entities) { entities.groupingBy { it.text("category_id") }.eachCount() }
    // Both saved values are keyed on the space id, so switching spaces resets the filter and any
    // pending delete.
    var requestedFilter by rememberSaveable(snapshot.spaceId) { mutableStateOf<String?>(null) }
    var deleteEntityId by rememberSaveable(snapshot.spaceId) { mutableStateOf<String?>(null) }
    // A saved filter whose category no longer exists falls back to "all".
    val selectedFilter = requestedFilter?.takeIf { requested -> categories.any { it.id == requested } }
    // Writes the fallback back into saved state so a removed category id is not kept; once the two
    // values match, the effect changes nothing.
    LaunchedEffect(requestedFilter, selectedFilter) { if (requestedFilter != selectedFilter) requestedFilter = selectedFilter }
    val now = rememberAnniversaryNow()
    // Sorts ascending by occurred_at, with title breaking ties; the upcoming group keeps this
    // order.
    val filtered = remember(entities, selectedFilter) {
        entities.filter { selectedFilter == null || it.text("category_id") == selectedFilter }
            .sortedWith(compareBy({ it.number("occurred_at") }, { it.title }))
    }
    // partition keeps the relative order, and an entity whose anniversary date equals now goes to
    // upcoming because the test is >=.
    val (upcoming, recent) = remember(filtered, now) { filtered.partition { it.anniversaryDate.toInstant() >= now } }
    // Recent entities are re-sorted newest first by occurred_at, still using title to break ties.
    val recentSorted = remember(recent) {
        recent.sortedWith(compareByDescending<LocalEntity> { it.number("occurred_at") }.thenBy { it.title })
    }
    val openEntity: (LocalEntity) -> Unit = { onEntity(PageId.AnniversaryDetail, it.id) }
    val requestDelete: (LocalEntity) -> Unit = { deleteEntityId = it.id }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            HorizontalFilterRow(ListInset) {
                    item {
                        HorizontalFilterChip(
                            title = stringResource(R.string.anniversary_all_categories),
                            count = entities.size,
                            selected = selectedFilter == null,
                            onClick = { requestedFilter = null }
                        )
                    }
                    items(categories, key = { it.id }) { category ->
                        HorizontalFilterChip(
                            title = category.title,
                            count = categoryCounts[category.id] ?: 0,
                            selected = selectedFilter == category.id,
                            onClick = { requestedFilter = category.id }
                        )
                    }
            }
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(start = ListInset, top = ListGap, end = ListInset, bottom = ListBottomInset),
                verticalArrangement = Arrangement.spacedBy(ListGap)
            ) {
                // The notice appears only when the filter leaves nothing, and in that case both
                // groups below are empty.
                if (filtered.isEmpty()) {
                    item(content = listEmptyNotice)
                }
                if (upcoming.isNotEmpty()) {
                    // Only the upcoming group gets a section title; recent cards follow directly
                    // after it.
                    item(key = "upcoming", content = listNextSectionTitle)
                    items(upcoming, key = { it.id }) { event ->
                        AnniversaryListCard(event, pro, now, openEntity, requestDelete)
                    }
                }
                // Every entity lands in exactly one partition, so item keys stay unique across
                // both groups.
                items(recentSorted, key = { it.id }) { event ->
                    AnniversaryListCard(event, pro, now, openEntity, requestDelete)
                }
            }
        }
        IPlanFloatingAddButton(
            onClick = { onEntity(PageId.AnniversaryEditor, null) },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(ListInset)
                .floatingControlShadow()
        )
    }
    // The pending id is resolved against the current snapshot on every composition. The dialog
    // shows only while it matches an existing anniversary, so a null id or an entity that has
    // since gone hides it.
    val deleteEntity = snapshot.find(CoreKind.Anniversary, deleteEntityId)
    if (deleteEntity != null) {
        AnniversaryDeleteConfirmation(
            title = deleteEntity.title,
            enabled = dataStore.anniversaryWritesEnabled,
            onDismiss = { deleteEntityId = null },
            onDelete = { dataStore.write { it.deleteAnniversary(deleteEntity.id) } }
        )
    }
}

/**
 * Maps one entity to a card. The time is shown only when has_exact_time is set, the countdown
 * counts weekdays only when the mode is "weekdays", and the next-occurrence footer treats the date
 * as yearly only when recurrence is "yearly".
 */
@Composable
private fun AnniversaryListCard(
    entity: LocalEntity,
    pro: Boolean,
    now: Instant,
    open: (LocalEntity) -> Unit,
    confirmDelete: (LocalEntity) -> Unit
) {
    val date = entity.anniversaryDate
    AnniversaryCard(
        title = entity.title,
        date = anniversaryDateText(date, entity.flag("has_exact_time")),
        status = anniversaryDayStatus(date, entity.text("countdown_mode_raw_value") == "weekdays", now),
        theme = AnniversaryTheme.fromWire(entity.text("card_theme_raw_value")).available(pro),
        footer = nextAnniversaryText(date, entity.text("recurrence") == "yearly", now),
        onClick = { open(entity) },
        onLongClick = { confirmDelete(entity) }
    )
}
