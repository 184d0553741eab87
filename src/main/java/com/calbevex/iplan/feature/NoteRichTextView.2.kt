package com.calbevex.iplan.feature

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun NoteReadOnlyBody(
    document: NoteDocument,
    images: Map<String, NoteImagePreview>,
    modifier: Modifier = Modifier,
) {
    // The factory builds the view once and marks it read-only; update runs again on recomposition
    // with the current document and images.
    AndroidView(
        factory = { context -> NoteRichTextView(context).apply { setReadOnly(true) } },
        modifier = modifier,
        update = { view -> view.show(document, images) },
    )
}

private const val NoteImagePlaceholderWidth = 96f
private const val NoteImagePlaceholderHeight = 44f
private const val NoteHorizontalInset = 16f
private const val NoteVerticalInset = 16f
private const val NoteResizeButtonSize = 32f
private const val NoteResizeButtonInset = 6f
private const val NoteResizeIconPadding = 8f
private const val NoteImageSelectionBorderWidth = 1f
/**
 * ARGB literals above Int.MAX_VALUE are Long, so toInt() packs them into a color Int.
 */
private const val NoteImageSelectionBorderColor = 0xFF72A5F3.toInt()
private const val NoteResizeBackground = 0x8F000000.toInt()
