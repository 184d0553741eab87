package com.calbevex.iplan.ui.components

import androidx.compose.ui.unit.Dp

/** Height of a bottom sheet entry: a finite positive fixed height, or wrap content. */
sealed interface BottomSheetHeight {
    data class Fixed(val value: Dp) : BottomSheetHeight {
        init {
            // Throws on zero, negative, NaN or infinite values, including Dp.Unspecified.
            require(value.value.isFinite() && value.value > 0f)
        }
    }

    data object WrapContent : BottomSheetHeight
}
