/*
 * Holds one note's list data. savedSummary defaults to preview and acts as a sort tie-breaker in
 * NoteListOrder.
 */
package com.calbevex.iplan.feature

data class NoteListEntry(
    val id: String,
    val title: String,
    val preview: String,
    val categoryId: String?,
    val categoryName: String?,
    val colorRgb: Long,
    val createdAt: Double,
    val modifiedAt: Double,
    val savedSummary: String = preview,
)
