/*
 * Lists the dialogs the note editor can show, one at a time.
 */
package com.calbevex.iplan.feature

internal enum class NoteEditorDialog { Title, Category, NewCategory, Date, Delete, Discard }
