/*
 * Lets a user reorder home page rows, or move them between the enabled and hidden groups, by
 * long-pressing and dragging. Drag start records the dragged page and its absolute y; each drag
 * step adds the vertical delta and calls updateTarget, which writes the drop group and index into
 * shared MutableState. On drag end, move saves the new layout through AppPreferences, but only if
 * this page is still being dragged and a target exists. End and cancel both clear the dragging and
 * target state. When editing is not allowed, a long press only sets showBenefits.
 */
package com.calbevex.iplan.feature

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.calbevex.iplan.app.AppPreferences
import com.calbevex.iplan.app.HomeLayout
import com.calbevex.iplan.app.HomePage

/** Long-press-then-drag gesture for a page row; the drop happens in [move]. */
internal class HomePageDragHandler(
    private val canEdit: Boolean, private val page: HomePage, private val rowPositions: Map<HomePage, Rect>,
    private val minimumWarning: MutableState<Boolean>, private val dragging: MutableState<HomePage?>, private val dragY: MutableFloatState,
    private val groupPositions: Map<Boolean, Rect>, private val layout: HomeLayout, private val target: MutableState<Pair<Boolean, Int>?>,
    private val showBenefits: MutableState<Boolean>, private val preferences: AppPreferences,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGesturesAfterLongPress(
            onDragStart = { offset ->
                if (canEdit) {
                    // Clears a warning left by an earlier drop, so each drag starts without it.
                    minimumWarning.value = false
                    dragging.value = page
                    // Puts y in the same space as rowPositions: a row top of 200f and a touch 30f
                    // into the row gives 230f. A row with no recorded bounds counts from 0f.
                    dragY.floatValue = (rowPositions[page]?.top ?: 0f) + offset.y
                    updateTarget(
                        groupPositions = groupPositions, dragging = dragging, dragY = dragY,
                        layout = layout, rowPositions = rowPositions, target = target,
                    )
                } else showBenefits.value = true
            },
            onDragEnd = {
                if (dragging.value == page) target.value?.let { (isHidden, index) ->
                    move(
                        canEdit = canEdit, layout = layout, preferences = preferences, showBenefits = showBenefits,
                        minimumWarning = minimumWarning, page = page, isHidden = isHidden, targetIndex = index,
                    )
                }
                dragging.value = null
                target.value = null
            },
            onDragCancel = { dragging.value = null; target.value = null },
            onDrag = { change, offset ->
                if (dragging.value == page) {
                    // Marks the move as handled, so enclosing scroll containers don't also react
                    // to it.
                    change.consume()
                    // offset.y is the change since the last event, so adding it tracks the finger
                    // from the start value.
                    dragY.floatValue += offset.y
                    updateTarget(
                        groupPositions = groupPositions, dragging = dragging, dragY = dragY,
                        layout = layout, rowPositions = rowPositions, target = target,
                    )
                }
            },
        )
    }
}

/** Drop position under [dragY]: the group (true = not enabled) and how many of its other rows lie above it. */
private fun updateTarget(
    groupPositions: Map<Boolean, Rect>, dragging: MutableState<HomePage?>, dragY: MutableFloatState,
    layout: HomeLayout, rowPositions: Map<HomePage, Rect>, target: MutableState<Pair<Boolean, Int>?>,
) {
    // With no drag in progress, the previous target is left as it was.
    val page = dragging.value ?: return
    val y = dragY.floatValue
    // Ranges include both edges, so if two group rects share an edge the first map entry wins. A y
    // outside every group gives null, and then a drop does nothing.
    target.value = groupPositions.entries.firstOrNull { y in it.value.top..it.value.bottom }?.key?.let { isHidden ->
        val pages = (if (isHidden) layout.disabled else layout.enabled) - page
        // The dragged page is left out of the count, and rows without bounds never count. Example:
        // other rows with centers at 100, 150 and 200 and y = 170 give index 2.
        isHidden to pages.count { rowPositions[it]?.let { bounds -> bounds.center.y < y } == true }
    }
}

/** Moves [page] into the chosen group at [targetIndex]; without Pro only the benefit sheet shows. */
private fun move(
    canEdit: Boolean, layout: HomeLayout, preferences: AppPreferences, showBenefits: MutableState<Boolean>,
    minimumWarning: MutableState<Boolean>, page: HomePage, isHidden: Boolean, targetIndex: Int,
) {
    if (!canEdit) { showBenefits.value = true; return }
    // The last enabled page cannot be disabled.
    minimumWarning.value = isHidden && layout.enabled == listOf(page)
    // !isHidden is passed as the enabled flag. Example: enabled = [page] with a drop into the
    // hidden group sets the warning and skips the save.
    if (!minimumWarning.value) preferences.saveHomeLayout(layout.move(page, !isHidden, targetIndex))
}
