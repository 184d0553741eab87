/*
 * Compose helpers: a modifier that pads content clear of system bars plus display cutouts, and a
 * remembered callback that drops focus and hides the keyboard.
 */
package com.calbevex.iplan.ui.components

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController

/** 按系统栏与刘海屏区域留出内边距。 */
@Composable
fun Modifier.pageWindowInsets(): Modifier = windowInsetsPadding(
    WindowInsets.systemBars.union(WindowInsets.displayCutout)
)

/** 返回一个清掉焦点并收起键盘的回调。 */
@Composable
fun rememberDismissInput(): () -> Unit {
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Keyed on both locals, so one lambda is reused until either of them changes.
    return remember(focusManager, keyboardController) {
        {
            // force = true clears focus even when a component has captured it.
            focusManager.clearFocus(force = true)
            // The controller may be null, in which case only focus is cleared.
            keyboardController?.hide()
        }
    }
}
