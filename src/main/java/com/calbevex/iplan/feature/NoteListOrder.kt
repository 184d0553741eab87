/*
 * Defines the two list orders, each with a label and time-format string resource, the timestamp it
 * uses and a matching comparator.
 */
package com.calbevex.iplan.feature

import com.calbevex.iplan.R

enum class NoteListOrder(
    val label: Int,
    val timeLabel: Int,
) {
    Created(
        R.string.note_list_order_by_created_time,
        R.string.note_list_created_time_format,
    ),
    Modified(
        R.string.note_list_order_by_modified_time,
        R.string.note_list_modified_time_format,
    ),
    ;

    fun time(note: NoteListEntry): Double =
        when (this) {
            Created -> note.createdAt
            Modified -> note.modifiedAt
        }

    /**
     * Sorts newest first by the chosen time. Ties fall back to newer createdAt, then to
     * savedSummary and id ascending.
     */
    fun comparator(): Comparator<NoteListEntry> =
        compareByDescending<NoteListEntry> { time(it) }
            .thenByDescending(NoteListEntry::createdAt)
            .thenBy(NoteListEntry::savedSummary)
            .thenBy(NoteListEntry::id)
}
