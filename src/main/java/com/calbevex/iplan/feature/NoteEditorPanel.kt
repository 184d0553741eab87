/*
 * Names the editor's side panels: color, paragraph, paper and image.
 */
package com.calbevex.iplan.feature

enum class NoteEditorPanel { Color, Paragraph, Paper, Image }
