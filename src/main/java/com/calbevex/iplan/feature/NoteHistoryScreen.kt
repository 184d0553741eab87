/*
 * Lists a note's saved versions as fixed-height cards and opens one version read-only with a
 * restore button. NoteHistoryScreen resolves the note from the current snapshot, parses each save
 * with NoteDocument once per snapshot, and builds NoteHistoryRow values holding the trimmed plain
 * text and its grapheme count. NoteHistoryCard draws one row and gets its delta from its neighbour
 * in the list. Tapping a card opens NoteVersionScreen for that save's uuid. That screen parses the
 * save the same way and sends restore through a membership check.
 */
package com.calbevex.iplan.feature

import android.icu.lang.UCharacter
import android.icu.text.BreakIterator
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.calbevex.iplan.R
import com.calbevex.iplan.app.PageId
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.LocalCoreSnapshot
import com.calbevex.iplan.data.LocalDataStoreOwner
import com.calbevex.iplan.data.localDateTime
import com.calbevex.iplan.ui.components.CommonTopBar
import com.calbevex.iplan.ui.components.PaperBackground
import com.calbevex.iplan.ui.components.pageWindowInsets
import com.calbevex.iplan.ui.theme.IPlanColors
import java.text.NumberFormat
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * The card height is fixed, so the summary below the timestamp is capped at two lines with an
 * ellipsis to fit inside it.
 */
private val NoteHistoryRowHeight = 96.dp
private val NoteHistoryInset = 16.dp
private val NoteHistoryGap = 12.dp
private val NoteHistorySummaryGap = 8.dp
private val NoteHistoryConfirmInset = 24.dp
private val NoteHistoryConfirmBottom = 18.dp
private val NoteHistoryConfirmHeight = 52.dp
private val NoteHistoryConfirmRadius = 8.dp

/**
 * Uses the locale's medium date style with its short time style, so word order and separators
 * follow the device locale.
 */
fun noteTimestamp(seconds: Double): String =
    seconds.localDateTime().format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT))

// Counts user-perceived characters (grapheme clusters); with skipWhitespace, whitespace-only clusters are not counted.
fun noteCharacterCount(text: String, skipWhitespace: Boolean): Int {
    // The character instance breaks at grapheme boundaries, so a base letter plus a combining
    // accent counts as one.
    val iterator = BreakIterator.getCharacterInstance()
    iterator.setText(text)
    var count = 0
    var start = iterator.first()
    var end = iterator.next()
    // For an empty string the first next() already returns DONE, so the loop never runs and the
    // count is 0.
    while (end != BreakIterator.DONE) {
        // A cluster counts when any of its UTF-16 units is not whitespace. For example, "a b"
        // gives 3 without skipping and 2 with skipWhitespace.
        if (!skipWhitespace || (start until end).any { !UCharacter.isUWhiteSpace(text[it].code) }) {
            count++
        }
        start = end
        end = iterator.next()
    }
    return count
}

@Composable
fun NoteHistoryScreen(noteId: String?, actions: ScreenActions) {
    val snap = LocalCoreSnapshot.current
    val parent = snap.find(CoreKind.ProjectNote, noteId)
    // Keyed on the snapshot and the resolved note id, so parsing and counting every save happens
    // only when either changes, not on each recomposition.
    val rows = remember(snap, parent?.id) {
        // An unresolved note yields no rows, and the empty branch below then shows note_missing
        // rather than note_history_empty.
        val persistedId = parent?.id ?: return@remember emptyList<NoteHistoryRow>()
        noteVersions(snap, persistedId).map { save ->
            val content = NoteDocument.parse(save.content)
            val text = content?.plainText?.trim()
            // Text is trimmed before counting, so edits to leading or trailing whitespace give no
            // delta. A failed parse leaves count null, and the card shows the unsupported text.
            NoteHistoryRow(save, text.orEmpty(), text?.let { noteCharacterCount(it, false) })
        }
    }
    PaperBackground(Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().pageWindowInsets()) {
            CommonTopBar(stringResource(R.string.note_history_title), actions.back, showDivider = true)
            if (rows.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxSize().padding(NoteHistoryInset),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(
                            if (parent == null) R.string.note_missing else R.string.note_history_empty,
                        ),
                        color = IPlanColors.secondary,
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(NoteHistoryInset),
                    verticalArrangement = Arrangement.spacedBy(NoteHistoryGap),
                ) {
                    // Each save's uuid is the item key, so item identity follows the save when
                    // rows shift after a snapshot change.
                    items(
                        count = rows.size,
                        key = { index -> rows[index].save.uuid },
                        contentType = { _: Int -> null },
                    ) { index ->
                        val row = rows[index]
                        // The delta is this row's count minus the count of the row after it. For
                        // example, 120 against 100 gives +20. It is null for the last row or when
                        // either row failed to parse.
                        NoteHistoryCard(
                            row = row,
                            delta = row.count?.let { count ->
                                rows.getOrNull(index + 1)?.count?.let { previous -> count - previous }
                            },
                            onClick = remember(actions, row) { { actions.openEntity(PageId.NoteVersion, row.save.uuid) } },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun NoteHistoryCard(
    row: NoteHistoryRow,
    delta: Int?,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(NoteHistoryRowHeight)
            .background(Color.White)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(NoteHistoryInset),
        verticalArrangement = Arrangement.spacedBy(NoteHistorySummaryGap),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(NoteHistorySummaryGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = noteTimestamp(row.save.created_at),
                modifier = Modifier.weight(1f),
                color = IPlanColors.secondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelMedium,
            )
            // No delta text is drawn at all when delta is null, leaving the timestamp the full row
            // width.
            delta?.let {
                Text(
                    text = if (it == 0) {
                        stringResource(R.string.note_history_no_delta)
                    } else {
                        // The integer formatter applies locale grouping, and a "+" is added by
                        // hand only for positive values, because negatives already carry the
                        // formatter's minus. For example, 1234 becomes "+1,234" in an English
                        // locale.
                        val formatted = NumberFormat.getIntegerInstance().format(it).let { rendered ->
                            if (it > 0) "+$rendered" else rendered
                        }
                        stringResource(R.string.note_history_delta, formatted)
                    },
                    color = when {
                        it > 0 -> IPlanColors.green
                        it < 0 -> IPlanColors.red
                        else -> IPlanColors.secondary
                    },
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        // A null count means the save did not parse, so that takes priority over showing the
        // summary. A parsed but blank note gets its own placeholder.
        Text(
            text = if (row.count == null) stringResource(R.string.note_unsupported)
            else row.summary.ifBlank { stringResource(R.string.note_history_blank) },
            color = IPlanColors.ink,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
fun NoteVersionScreen(saveId: String?, actions: ScreenActions) {
    val store = LocalDataStoreOwner.current
    val snap = LocalCoreSnapshot.current
    val save = snap.find(CoreKind.NoteSave, saveId)
    val content = save?.text("content")
    // Parsing is remembered per content string, so the same document instance reaches
    // NoteReadOnlyBody and rememberNoteImages until the save's content changes.
    val readOnlyDocument = remember(content) {
        content?.let(NoteDocument::parse)
    }
    // If the save is missing or has no created_at number, the title falls back to the generic
    // history title.
    val title = save?.number("created_at")?.let(::noteTimestamp) ?: stringResource(R.string.note_history_title)
    PaperBackground(Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().pageWindowInsets()) {
            CommonTopBar(title, actions.back, showDivider = true)
            // A null document covers two cases, a missing save and content that did not parse. The
            // message below tells them apart by checking save.
            if (readOnlyDocument == null) {
                Box(
                    modifier = Modifier.weight(1f).fillMaxWidth().padding(NoteHistoryInset),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(if (save == null) R.string.note_missing else R.string.note_unsupported),
                        color = IPlanColors.secondary,
                    )
                }
            } else {
                NoteReadOnlyBody(
                    readOnlyDocument,
                    rememberNoteImages(readOnlyDocument, store),
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(top = NoteHistorySummaryGap, bottom = NoteHistoryGap),
                )
            }
            // The button stays in the layout in every state, but it is enabled only once a
            // document has parsed.
            Button(
                onClick = {
                    val membership = store.cloudState.membership
                    if (membership == null || !membership.active || save == null) {
                        actions.openPage(PageId.Membership)
                    } else {
                        // Restore receives the save's id together with the note_id text stored on
                        // the save, so the target note comes from the save itself.
                        actions.restoreNoteVersion(save.id, save.text("note_id"))
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = NoteHistoryConfirmInset,
                        end = NoteHistoryConfirmInset,
                        bottom = NoteHistoryConfirmBottom,
                    )
                    .height(NoteHistoryConfirmHeight),
                enabled = readOnlyDocument != null,
                shape = RoundedCornerShape(NoteHistoryConfirmRadius),
                colors = ButtonDefaults.buttonColors(
                    containerColor = IPlanColors.ink,
                    contentColor = Color.White,
                ),
            ) {
                Text(stringResource(R.string.confirm_restore_note))
            }
        }
    }
}
