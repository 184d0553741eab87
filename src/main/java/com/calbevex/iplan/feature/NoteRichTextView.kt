/*
 * Keeps an editable Android text view in step with a NoteDocument model and redraws the document's
 * styling as spans over the plain text. Typed edits go through an input filter and a TextWatcher
 * into document.replaceText; afterwards the new document is reported through onDocumentChanged and
 * the spans are rebuilt. show pushes a document in from outside, with applyingDocument set so the
 * pushed text is not treated as typing. Image spans are stored by character offset, which serves
 * tap handling, overlay bounds and width ratios. A Compose wrapper shows the same view read-only.
 */
package com.calbevex.iplan.feature

import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.Layout
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.AlignmentSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.ContextThemeWrapper
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.widget.EditText

import androidx.core.view.SoftwareKeyboardControllerCompat
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

import com.calbevex.iplan.R

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class NoteRichTextView(context: Context) : EditText(ContextThemeWrapper(context, R.style.NoteEditorInputTheme)) {
    /**
     * The model behind the editable text; typed edits replace it through replaceText, and show
     * replaces it outright.
     */
    private var document = NoteDocument.plain("")
    private var previews: Map<String, NoteImagePreview> = emptyMap()
    /**
     * Every span made by addSpan is kept here so render can remove exactly those spans; imageSpans
     * maps each attachment's start offset to its span.
     */
    private val renderedSpans = mutableListOf<Any>()
    private val imageSpans = mutableMapOf<Int, NoteImageSpan>()
    /**
     * onDown returns true so the detector keeps the gesture. A single tap inside a visible image's
     * bounds puts the caret just after that attachment character (offset + 1). Double-tap handling
     * is switched off.
     */
    private val imageTaps = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(event: MotionEvent): Boolean = true
        override fun onSingleTapUp(event: MotionEvent): Boolean {
            val offset = visibleImageBounds().entries.firstOrNull { (_, bounds) ->
                bounds.contains(event.x.toInt(), event.y.toInt())
            }?.key ?: return false
            setSelection(offset + 1)
            return true
        }
    }).apply { setOnDoubleTapListener(null) }
    /**
     * True while show swaps the text; the input filter, the TextWatcher and onSelection all ignore
     * changes while it is set.
     */
    private var applyingDocument = false
    var onDocumentChanged: (NoteDocument, Int) -> Unit = { _, _ -> }
    var onSelection: ((Int, Int) -> Unit)? = null
    var onImageOverlayChanged: (() -> Unit)? = null
    var typingStyle: (Int) -> Map<String, JsonElement> = { emptyMap() }
    /**
     * Version from the last showEditor call; a repeat of the same version leaves the current
     * selection alone.
     */
    private var selectionVersion: Int? = null

    /**
     * Offset of an image directly left of a collapsed, visible caret in a focused view; a caret at
     * 5 with an image at 4 gives 4, otherwise null.
     */
    val imageBeforeCursor: Int?
        get() {
            val offset = selectionStart - 1
            return if (hasFocus() && isCursorVisible && selectionStart == selectionEnd && imageSpans.containsKey(offset)) offset else null
        }

    init {
        setTextColor(0xFF323328.toInt()); setHintTextColor(0xFF92918A.toInt()); background = null
        gravity = Gravity.START or Gravity.TOP; setPadding(dp(NoteHorizontalInset), dp(NoteVerticalInset), dp(NoteHorizontalInset), dp(NoteVerticalInset))
        setHorizontallyScrolling(false); isVerticalScrollBarEnabled = true
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        // Incoming U+FFFC is turned into U+FFFD unless a document is being applied.
        filters = arrayOf(InputFilter { source, start, end, _, _, _ ->
            if (applyingDocument) null else (start until end).firstOrNull { source[it] == NoteAttachmentCharacter }
                ?.let { source.subSequence(start, end).toString().replace(NoteAttachmentCharacter, '\uFFFD') }
        })
        // Each real change replaces the range start..start+before with the inserted text, using
        // typingStyle(start). Typing "a" at 3 becomes replaceText(3, 3, "a", …). afterTextChanged
        // then reports the change once and re-renders.
        addTextChangedListener(object : TextWatcher {
            private var changed = false
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Zero-length notifications change nothing, so they never reach the model.
                if (applyingDocument || before == 0 && count == 0) return
                document = document.replaceText(start, start + before, s.subSequence(start, start + count).toString(), typingStyle(start))
                changed = true
            }
            override fun afterTextChanged(s: Editable) {
                if (!changed) return
                changed = false
                // selectionEnd can be -1 when there is no selection, so the reported caret is
                // clamped to 0.
                onDocumentChanged(document, selectionEnd.coerceAtLeast(0))
                render(s)
            }
        })
    }

    /**
     * Does nothing when the same document instance, equal previews and no selection are passed. If
     * the text differs, the text is replaced under the guard and the selection is clamped to the
     * new length. Otherwise only a requested selection is applied. The view then re-renders and,
     * after layout, scrolls the selection end into view.
     */
    fun show(value: NoteDocument, images: Map<String, NoteImagePreview>, selection: IntRange? = null) {
        if (document !== value || previews != images || selection != null) {
            previews = images; document = value
            if (text.toString() != value.text) {
                // The range's first and last become the selection start and end, so 2..5 selects
                // from 2 to 5.
                val start = selection?.first ?: selectionStart; val end = selection?.last ?: selectionEnd
                applyingDocument = true
                try { setText(value.text); setSelection(start.coerceIn(0, value.text.length), end.coerceIn(0, value.text.length)) }
                finally { applyingDocument = false }
            } else if (selection != null && (selectionStart != selection.first || selectionEnd != selection.last)) {
                setSelection(selection.first.coerceIn(0, value.text.length), selection.last.coerceIn(0, value.text.length))
            }
            text?.let(::render)
            selection?.last?.let { post { bringPointIntoView(it.coerceIn(0, length())) } }
        }
    }
    /**
     * A new version applies range as the selection; the same version again passes null, so the
     * user's caret is not moved back.
     */
    fun showEditor(value: NoteDocument, images: Map<String, NoteImagePreview>, range: IntRange, version: Int) {
        val restore = selectionVersion == version
        selectionVersion = version
        show(value, images, if (restore) null else range)
    }

    /**
     * Only the switch to read-only is handled: with no key listener the text can be selected but
     * not edited, and the caret is hidden.
     */
    fun setReadOnly(readOnly: Boolean) {
        if (readOnly && keyListener != null) { keyListener = null; setTextIsSelectable(true); isCursorVisible = false }
    }

    fun showKeyboard() { requestFocus(); post { SoftwareKeyboardControllerCompat(this).show() } }
    fun hideKeyboard() = SoftwareKeyboardControllerCompat(this).hide()
    /**
     * Paste is turned into paste-as-plain-text, so clipboard styling is not carried into the
     * editable.
     */
    override fun onTextContextMenuItem(id: Int): Boolean =
        super.onTextContextMenuItem(if (id == android.R.id.paste) android.R.id.pasteAsPlainText else id)
    /**
     * super handles the event first for caret and selection. Image taps count only while the view
     * is enabled and editable.
     */
    @Suppress("ClickableViewAccessibility") override fun onTouchEvent(event: MotionEvent): Boolean {
        val handled = super.onTouchEvent(event)
        val tapped = isEnabled && keyListener != null && imageTaps.onTouchEvent(event)
        return handled || tapped
    }
    /**
     * Listeners get the selection as an ordered pair. The image overlay is told about every
     * selection change, even while a document is being applied.
     */
    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        if (!applyingDocument && selStart >= 0 && selEnd >= 0) onSelection?.invoke(min(selStart, selEnd), max(selStart, selEnd))
        onImageOverlayChanged?.invoke()
    }
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Image widths come from the content width, so a width change re-renders when the note has
        // attachments.
        if (w != oldw && document.attachments.isNotEmpty()) text?.let(::render)
    }
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom); onImageOverlayChanged?.invoke()
    }
    override fun onScrollChanged(left: Int, top: Int, oldLeft: Int, oldTop: Int) {
        super.onScrollChanged(left, top, oldLeft, oldTop); onImageOverlayChanged?.invoke()
    }

    /**
     * Gives each loaded image's rectangle in view coordinates. The result is empty when the
     * layout's text length no longer matches the document. In right-to-left text the offset marks
     * the image's right edge, so the width is subtracted. An image sits on the baseline: baseline
     * 100, top padding 16, scrollY 40 and height 50 give top 26. Rectangles outside the view are
     * dropped.
     */
    fun visibleImageBounds(): Map<Int, Rect> {
        val layout = layout ?: return emptyMap()
        if (layout.text.length != document.text.length) return emptyMap()
        return buildMap {
            imageSpans.forEach { (offset, span) ->
                if (offset !in 0 until layout.text.length || !span.isLoaded) return@forEach
                val line = layout.getLineForOffset(offset)
                var left = layout.getPrimaryHorizontal(offset)
                if (layout.isRtlCharAt(offset)) left -= span.width
                val x = left.roundToInt() + totalPaddingLeft - scrollX
                val top = layout.getLineBaseline(line) + totalPaddingTop - scrollY - span.height
                val bounds = Rect(x, top, x + span.width, top + span.height)
                if (Rect.intersects(bounds, Rect(0, 0, width, height))) put(offset, bounds)
            }
        }
    }

    /**
     * An image 300px wide in 600px of content gives 0.5, clamped to the minimum and maximum
     * widths; null with no span or no room.
     */
    fun imageRatio(offset: Int): Float? {
        val span = imageSpans[offset] ?: return null
        val available = width - paddingLeft - paddingRight
        return if (available <= 0) null else (span.width.toFloat() / available).coerceIn(NoteMinimumImageWidth, NoteMaximumImageWidth)
    }

    /**
     * Rebuilds all spans from the document. Old spans are removed, then image and character-style
     * spans are added per run, then paragraph spans.
     */
    private fun render(editable: Editable) {
        renderedSpans.forEach(editable::removeSpan); renderedSpans.clear(); imageSpans.clear()
        val maxWidth = (width - paddingLeft - paddingRight).coerceAtLeast(1)
        document.runs.forEach { run ->
            run.reference?.let { reference ->
                val preview = previews[reference]; val bitmap = preview?.bitmap
                val ratio = run.widthRatio
                // Width is widthRatio × maxWidth when the run has a ratio, else the bitmap width
                // capped at maxWidth, else the placeholder width.
                val measuredWidth = ratio?.times(maxWidth) ?: minOf(maxWidth.toFloat(), bitmap?.width?.toFloat() ?: dp(NoteImagePlaceholderWidth).toFloat())
                val width = measuredWidth.roundToInt().coerceAtLeast(1)
                // Height keeps the bitmap's aspect: width 300 with a 1200×800 bitmap gives 200.
                // With no bitmap, the placeholder height is used.
                val height = bitmap?.let { (width.toDouble() * it.height / it.width).roundToInt().coerceAtLeast(1) } ?: dp(NoteImagePlaceholderHeight)
                val span = NoteImageSpan(
                    bitmap,
                    width,
                    height,
                    context.getString(if (preview?.failed == true) R.string.note_image_failed else R.string.note_image_waiting),
                )
                imageSpans[run.start] = span; addSpan(editable, span, run.start, run.end)
            }
                ?: run {
                    // Flags combine, so a bold italic run gets BOLD | ITALIC in one StyleSpan.
                    val italic = run.fields["italic"]?.jsonPrimitive?.booleanOrNull == true; val style = (if (italic) Typeface.ITALIC else 0) or
                        (if (run.bold) Typeface.BOLD else 0)
                    if (style != 0) addSpan(editable, StyleSpan(style), run.start, run.end)
                    if (run.fields["underline"]?.jsonPrimitive?.booleanOrNull == true) addSpan(editable, UnderlineSpan(), run.start, run.end)
                    // The stored colour gets opaque alpha: 0x336699 becomes 0xFF336699.
                    run.color?.let { addSpan(editable, ForegroundColorSpan(0xFF000000.toInt() or it), run.start, run.end) }
                }
        }
        // Paragraphs are visited in increasing order, so blockIndex only moves forward. The run
        // that starts at or contains a paragraph's start gives that paragraph its attributes.
        var blockIndex = 0
        var paragraphStart = 0
        while (paragraphStart < editable.length) {
            val paragraphEnd = document.paragraphAt(paragraphStart).let { it.last + 1 }
            while (blockIndex < document.runs.size && document.runs[blockIndex].end <= paragraphStart) blockIndex++
            val block = document.runs.getOrNull(blockIndex)?.takeIf {
                it.start == paragraphStart || (paragraphStart in it.start until it.end && it.start <= paragraphStart)
            }
            block?.let { run ->
                val alignment = when (run.fields["paragraphAlignment"]?.jsonPrimitive?.intOrNull) {
                    1 -> Layout.Alignment.ALIGN_CENTER; 2 -> Layout.Alignment.ALIGN_OPPOSITE; else -> null
                }
                alignment?.let { addSpan(editable, AlignmentSpan.Standard(it), paragraphStart, paragraphEnd) }
                // Spacing is read in dp, clamped to 0..16 and 0..32, and a span is added only if
                // either value is positive.
                val lineSpacing = dp(run.number("lineSpacing")?.coerceIn(0f, 16f) ?: 0f)
                val paragraphSpacing = dp(run.number("paragraphSpacing")?.coerceIn(0f, 32f) ?: 0f)
                if (lineSpacing > 0 || paragraphSpacing > 0) addSpan(editable, NoteSpacingSpan(lineSpacing, paragraphSpacing), paragraphStart, paragraphEnd)
            }
            paragraphStart = paragraphEnd
        }
        invalidate(); onImageOverlayChanged?.invoke()
    }
    /**
     * Exclusive-exclusive bounds stop text typed at a span's edge from taking on that span; the
     * next render restyles it from the model.
     */
    private fun addSpan(editable: Editable, span: Any, start: Int, end: Int) {
        editable.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); renderedSpans.add(span)
    }
    /**
     * Converts dp to whole pixels: 16dp at density 2.75 gives 44.
     */
    private fun dp(value: Float) = (value * resources.displayMetrics.density).roundToInt()
}

/**
 * The factory builds one read-only view; each update calls show, which returns early for the same
 * document instance and equal previews.
 */
@Composable
fun NoteReadOnlyBody(
    document: NoteDocument,
    images: Map<String, NoteImagePreview>,
    modifier: Modifier = Modifier,
) {
    AndroidView(
        factory = { context -> NoteRichTextView(context).apply { setReadOnly(true) } },
        modifier = modifier,
        update = { view -> view.show(document, images) },
    )
}

/**
 * Placeholder size in dp, used for an image that has no bitmap.
 */
private const val NoteImagePlaceholderWidth = 96f
private const val NoteImagePlaceholderHeight = 44f
private const val NoteHorizontalInset = 16f
private const val NoteVerticalInset = 16f
internal const val NoteResizeButtonSize = 32f
internal const val NoteResizeButtonInset = 6f
internal const val NoteResizeIconPadding = 8f
internal const val NoteImageSelectionBorderWidth = 1f
internal const val NoteImageSelectionBorderColor = 0xFF72A5F3.toInt()
internal const val NoteResizeBackground = 0x8F000000.toInt()
