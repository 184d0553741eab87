/*
 * Shows a color picker in a modal bottom sheet that opens fully expanded. The current color goes
 * in as rgb, and each pick and each dismissal are reported back through the callbacks.
 */
package com.calbevex.iplan.feature.calendar

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.calbevex.iplan.ui.components.AppColorSelectionContentView

private val PanelCorner = 24.dp

/** 底部色板面板，无拖动手柄，遮罩透明。 */
@Composable
fun HolidayColorPanel(
    rgb: Int,
    onColor: (Int) -> Unit,
    onClose: () -> Unit,
    background: Color,
    modifier: Modifier,
) {
    // A swipe down or a tap outside the sheet calls onClose, and the sheet stays on screen until
    // the caller stops composing it.
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = PanelCorner, topEnd = PanelCorner),
        containerColor = background,
        scrimColor = Color.Transparent,
        dragHandle = null,
    ) {
        // The modifier is applied to the picker content, not the sheet, and each pick is passed
        // unchanged to onColor without closing the sheet.
        AppColorSelectionContentView(
            selectedColorRGB = rgb,
            modifier = modifier,
            onColorSelected = onColor,
        )
    }
}
