package com.calbevex.iplan.feature

/** The readable text of a stored note body, or null when it does not parse. */
fun notePlainText(content: String): String? = NoteDocument.parse(content)?.plainText
