/*
 * A line-height span that adds spacing below each line by enlarging descent and bottom: ordinary
 * lines get lineSpacing, and the line ending where the span ends gets paragraphSpacing.
 */
package com.calbevex.iplan.feature

import android.graphics.Paint
import android.text.Spanned
import android.text.style.LineHeightSpan
import android.text.style.UpdateLayout

internal class NoteSpacingSpan(
    private val lineSpacing: Int,
    private val paragraphSpacing: Int,
) : LineHeightSpan, UpdateLayout {
    override fun chooseHeight(
        text: CharSequence,
        start: Int,
        end: Int,
        spanstartv: Int,
        v: Int,
        fm: Paint.FontMetricsInt,
    ) {
        // Text that is not Spanned yields null here, so every line then uses lineSpacing.
        val isParagraphEnd = (text as? Spanned)?.getSpanEnd(this) == end
        val spacing = if (isParagraphEnd) paragraphSpacing else lineSpacing
        fm.descent += spacing
        fm.bottom += spacing
    }
}
