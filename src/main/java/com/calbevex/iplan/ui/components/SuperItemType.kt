/*
 * Lists the kinds of content a SuperItem can carry, each variant holding its own state and
 * callbacks so callers can switch over the sealed interface exhaustively. onClick defaults to
 * null, and textMaxLines reads maxLines from the two text variants.
 */
package com.calbevex.iplan.ui.components

import androidx.compose.runtime.Composable
import com.calbevex.iplan.ui.theme.IPlanColors

sealed interface SuperItemType {

    /**
     * Tabs, Toggle and Checkbox keep this null default.
     */
    val onClick: (() -> Unit)?
        get() = null

    /**
     * Every variant without its own maxLines gets 1, so callers need no type check.
     */
    val textMaxLines: Int
        get() = when (this) {
            is RightText -> maxLines
            is RightTextWithArrow -> maxLines
            else -> 1
        }

    data class Tabs(
        val options: List<String>,
        val selected: Int,
        val onSelect: (Int) -> Unit
    ) : SuperItemType

    data class Toggle(
        val checked: Boolean,
        val onSwitch: (Boolean) -> Unit
    ) : SuperItemType

    data class Checkbox(
        val checked: Boolean,
        val onCheckedChange: (Boolean) -> Unit,
        val mode: Mode = Mode.Single
    ) : SuperItemType {
        enum class Mode {
            Single,
            Multiple;

            /**
             * True only for Multiple.
             */
            val showsUncheckedCircle: Boolean
                get() = this == Multiple
        }
    }

    data class Color(
        val color: androidx.compose.ui.graphics.Color,
        override val onClick: (() -> Unit)? = null
    ) : SuperItemType

    data class RightText(
        val text: String? = null,
        val color: androidx.compose.ui.graphics.Color = IPlanColors.secondary,
        val maxLines: Int = 1,
        override val onClick: (() -> Unit)? = null
    ) : SuperItemType {
        init {
            // Zero or negative counts throw IllegalArgumentException at construction, keeping
            // textMaxLines at least 1.
            require(maxLines > 0)
        }
    }

    data class Custom(
        override val onClick: (() -> Unit)? = null,
        val content: @Composable () -> Unit
    ) : SuperItemType

    /**
     * onClick is non-nullable here and in RightTextWithArrow, so the arrow variants always carry a
     * click handler.
     */
    data class ColorWithArrow(
        val color: androidx.compose.ui.graphics.Color,
        override val onClick: () -> Unit
    ) : SuperItemType

    data class RightTextWithArrow(
        val text: String? = null,
        val color: androidx.compose.ui.graphics.Color = IPlanColors.secondary,
        val maxLines: Int = 1,
        override val onClick: () -> Unit
    ) : SuperItemType {
        init {
            require(maxLines > 0)
        }
    }
}
