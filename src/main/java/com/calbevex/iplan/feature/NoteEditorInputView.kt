/*
 * Stacks a NoteRichTextView with an image selection border and a round resize button drawn over
 * it. Changes to the editor's image overlay, its focus, its enabled state or resizingImage all
 * lead to scheduleControls. scheduleControls queues one layoutControls pass and replaces any pass
 * not yet run. That pass shows both overlays only while the editor is enabled, no resize is in
 * progress and editor.imageBeforeCursor has a visible bounds entry. It fits the border to those
 * bounds and pins the button inside their bottom end corner. Tapping the button hides the keyboard
 * and hands the image index to onImageResize.
 */
package com.calbevex.iplan.feature

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import com.calbevex.iplan.R
import kotlin.math.max
import kotlin.math.roundToInt

internal class NoteEditorInputView(context: Context) : FrameLayout(context) {
    val editor: NoteRichTextView = NoteRichTextView(context)
    /**
     * Receives the index taken from selectedImage when the resize button is tapped; the default
     * does nothing.
     */
    var onImageResize: (Int) -> Unit = {}
    /**
     * While non-null, selectedImage is null, so both overlays hide. Assigning the current value
     * again is ignored; any other value reschedules the layout.
     */
    var resizingImage: Int? = null
        set(value) {
            if (field == value) return
            field = value
            scheduleControls()
        }

    /**
     * Starts hidden and is kept out of accessibility; its stroke width is converted from dp to
     * pixels.
     */
    private val selectionBorder = View(context).apply {
        visibility = View.INVISIBLE
        background = GradientDrawable().apply {
            setStroke(dp(NoteImageSelectionBorderWidth), NoteImageSelectionBorderColor)
        }
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    private val resizeButton = ImageButton(context).apply {
        val padding = dp(NoteResizeIconPadding)
        setPadding(padding, padding, padding, padding)
        setImageResource(R.drawable.note_resize)
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(NoteResizeBackground)
        }
        contentDescription = context.getString(R.string.note_resize_image)
        visibility = View.INVISIBLE
        isFocusable = true
        setOnClickListener {
            // Read at tap time, so a tap after the editor was disabled or a resize began does
            // nothing.
            val index = selectedImage ?: return@setOnClickListener
            editor.hideKeyboard()
            onImageResize(index)
        }
    }

    /**
     * One shared Runnable instance, so removeCallbacks can cancel a pass that is already posted.
     */
    private val updateControls = Runnable { layoutControls() }

    init {
        addView(editor, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Both overlays start at zero size with top-start gravity; position later sizes them and
        // moves them by translation.
        addView(selectionBorder, LayoutParams(0, 0, Gravity.TOP or Gravity.START))
        addView(resizeButton, LayoutParams(0, 0, Gravity.TOP or Gravity.START))
        editor.onImageOverlayChanged = ::scheduleControls
        editor.setOnFocusChangeListener { _, _ -> scheduleControls() }
    }

    /**
     * Disabling the editor makes selectedImage null, so the rescheduled pass hides both overlays.
     */
    fun setEditingEnabled(enabled: Boolean) {
        if (editor.isEnabled == enabled) return
        editor.isEnabled = enabled
        scheduleControls()
    }

    private val selectedImage: Int?
        get() = editor.imageBeforeCursor?.takeIf { editor.isEnabled && resizingImage == null }

    override fun onDetachedFromWindow() {
        // Drops a queued pass so it does not run after detachment.
        removeCallbacks(updateControls)
        super.onDetachedFromWindow()
    }

    private fun scheduleControls() {
        // Removing before posting collapses a burst of changes into a single queued layoutControls
        // call.
        removeCallbacks(updateControls)
        post(updateControls)
    }

    private fun layoutControls() {
        val selectedIndex = selectedImage
        // A null entry for the index hides both overlays, like having no selected image.
        val bounds = selectedIndex?.let { editor.visibleImageBounds()[it] }
        val visibility = if (bounds == null) View.INVISIBLE else View.VISIBLE
        selectionBorder.visibility = visibility
        resizeButton.visibility = visibility
        bounds ?: return

        val minimumHandleSize = dp(NoteResizeButtonSize)
        val handleMargin = dp(NoteResizeButtonInset)
        position(selectionBorder, bounds.left, bounds.top, bounds.width(), bounds.height())
        // Insets the square button by handleMargin from the bounds' bottom-right corner, but never
        // left of or above the bounds' top-left corner. For example, a 40 px wide image with a 48
        // px button and an 8 px margin gives max(0, 40 - 56) = 0, so the button starts at the
        // image's left edge.
        position(
            resizeButton,
            max(bounds.left, bounds.right - minimumHandleSize - handleMargin),
            max(bounds.top, bounds.bottom - minimumHandleSize - handleMargin),
            minimumHandleSize,
            minimumHandleSize,
        )
    }

    private fun position(view: View, left: Int, top: Int, width: Int, height: Int) {
        val params = view.layoutParams
        // Reassigns layoutParams only when the size changes, because the assignment requests a new
        // layout.
        if (params.width != width || params.height != height) {
            params.width = width
            params.height = height
            view.layoutParams = params
        }
        // Under RTL, start gravity anchors the child at the right edge, so the offset turns a left
        // coordinate into a translation from there. For example, a 1000 px parent, a 48 px child
        // and left 900 give translationX 900 - 952 = -52.
        val horizontalOffset = if (layoutDirection == View.LAYOUT_DIRECTION_RTL) this.width - width else 0
        view.translationX = (left - horizontalOffset).toFloat()
        view.translationY = top.toFloat()
    }

    /**
     * Rounds to the nearest pixel, e.g. 24f at density 2.625 gives 63.
     */
    private fun dp(value: Float): Int =
        (value * resources.displayMetrics.density).roundToInt()
}
