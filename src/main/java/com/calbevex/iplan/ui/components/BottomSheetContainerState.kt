/*
 * Keeps a bottom sheet's visibility and its stack of pages as Compose state, so readers recompose
 * on each change. show starts a new session with a single root page. push and replace work on the
 * top page and need an open sheet. pop removes the top page but never the root. dismiss only hides
 * the sheet, and the entries stay until finishDismiss clears them for a matching session.
 * navigateBack chooses between closing, popping or the root callback from the top page's button.
 */
package com.calbevex.iplan.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

@Stable
internal class BottomSheetContainerState {
    var visible by mutableStateOf(false)
        private set

    var entries by mutableStateOf(emptyList<BottomSheetEntry>())
        private set

    /**
     * Raised by each show; finishDismiss compares it so that a clear requested for an earlier
     * session is ignored once the sheet has been reopened.
     */
    internal var session by mutableIntStateOf(0)
        private set

    fun show(
        title: String,
        height: BottomSheetHeight = BottomSheetHeight.WrapContent,
        button: BottomSheetTopBarButton = BottomSheetTopBarButton.Automatic,
        trailingAction: (() -> ButtonAction)? = null,
        content: @Composable (Boolean) -> Unit
    ) {
        session += 1
        entries = listOf(
            BottomSheetEntry(
                title = title,
                height = height,
                button = button,
                trailingAction = trailingAction,
                content = content
            )
        )
        visible = true
    }

    fun push(
        title: String,
        height: BottomSheetHeight = BottomSheetHeight.WrapContent,
        button: BottomSheetTopBarButton = BottomSheetTopBarButton.Automatic,
        trailingAction: (() -> ButtonAction)? = null,
        content: @Composable (Boolean) -> Unit
    ) {
        // Throws IllegalStateException when the sheet is hidden or has no pages.
        check(visible && entries.isNotEmpty()) { "请先打开底部容器。" }
        entries = entries + BottomSheetEntry(
            title = title,
            height = height,
            button = button,
            trailingAction = trailingAction,
            content = content
        )
    }

    fun replace(
        title: String,
        height: BottomSheetHeight = BottomSheetHeight.WrapContent,
        button: BottomSheetTopBarButton = BottomSheetTopBarButton.Automatic,
        trailingAction: (() -> ButtonAction)? = null,
        content: @Composable (Boolean) -> Unit
    ) {
        check(visible && entries.isNotEmpty()) { "请先打开底部容器。" }
        // Swaps only the top page, so the stack size is kept; with three pages, the first two stay
        // and the third is replaced.
        entries = entries.dropLast(1) + BottomSheetEntry(
            title = title,
            height = height,
            button = button,
            trailingAction = trailingAction,
            content = content
        )
    }

    fun pop(): Boolean {
        // Returns false and changes nothing when the sheet is hidden or only the root remains,
        // which lets navigateBack fall back to its callback.
        if (!visible || entries.size <= 1) return false
        entries = entries.dropLast(1)
        return true
    }

    fun dismiss() {
        visible = false
    }

    internal val navigationButton: BottomSheetTopBarButton
        get() = when (val button = entries.last().button) {
            BottomSheetTopBarButton.Automatic -> {
                if (entries.size > 1) BottomSheetTopBarButton.Back else BottomSheetTopBarButton.Close
            }
            else -> button
        }

    internal fun navigateBack(onRootBackRequest: () -> Unit) {
        if (!visible || entries.isEmpty()) return
        // A Back button on the root page, which pop refuses, hands navigation to onRootBackRequest
        // instead of closing the sheet.
        if (navigationButton == BottomSheetTopBarButton.Close) {
            dismiss()
        } else if (!pop()) {
            onRootBackRequest()
        }
    }

    internal fun finishDismiss(expectedSession: Int): Boolean {
        // Clears only after dismiss and only for the session the caller captured, then reports
        // whether it cleared; a reopened sheet has a new session and keeps its pages.
        if (visible || session != expectedSession || entries.isEmpty()) return false
        entries = emptyList()
        return true
    }
}

@Composable
internal fun rememberBottomSheetContainerState(): BottomSheetContainerState {
    return remember { BottomSheetContainerState() }
}
