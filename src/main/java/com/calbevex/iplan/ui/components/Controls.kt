package com.calbevex.iplan.ui.components

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setToggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calbevex.iplan.ui.theme.IPlanColors

/** ON/OFF switch — a white circular thumb sliding over a track with an uppercase label. */
@Composable
fun HJSwitchView(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    enabled: Boolean = true,
) {
    // Full travel is trackWidth minus thumbSide, so the thumb moves exactly the track width less
    // its own size.
    val thumbX = animateDpAsState(
        targetValue = if (checked) SwitchMetrics.trackWidth - SwitchMetrics.thumbSide else 0.dp,
        label = "switchThumb",
    )
    val trackFill = if (checked) IPlanColors.accent else SwitchMetrics.offTrackColor

    // With a null onCheckedChange no toggleable is attached, so the switch has no click handling
    // or switch semantics; enabled then only changes the alpha.
    Box(
        modifier = Modifier
            .size(SwitchMetrics.hitSide)
            .alpha(if (enabled) 1f else 0.45f)
            .then(onCheckedChange?.let { onChange ->
                Modifier.toggleable(
                    value = checked,
                    enabled = enabled,
                    role = Role.Switch,
                    onValueChange = onChange,
                )
            } ?: Modifier),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .width(SwitchMetrics.trackWidth)
                .height(SwitchMetrics.trackHeight)
                .background(trackFill, CircleShape),
            contentAlignment = Alignment.TopStart,
        ) {
            // The label sits on the side the thumb is not on: at the start when checked (thumb at
            // the end), at the end when unchecked.
            Text(
                text = if (checked) "ON" else "OFF",
                modifier = Modifier
                    .align(if (checked) Alignment.CenterStart else Alignment.CenterEnd)
                    .padding(horizontal = SwitchMetrics.labelInset),
                color = Color.White,
                fontSize = SwitchMetrics.labelSize,
                fontWeight = FontWeight.Bold,
                lineHeight = 17.sp,
            )
        }

        // Horizontal thumb position: inset plus the animated travel, read at layout time.
        val thumbOffset = remember<Density.() -> IntOffset>(thumbX) {
            { IntOffset((SwitchMetrics.thumbInset + thumbX.value).roundToPx(), 0) }
        }
        // The thumb is a sibling of the track, drawn after it so it sits on top, and positioned
        // from the start of the hit box rather than the track.
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .offset(thumbOffset)
                .size(SwitchMetrics.thumbSide)
                .shadow(SwitchMetrics.thumbShadow, CircleShape)
                .background(Color.White, CircleShape),
        )
    }
}

/**
 * Task-status checkbox drawn with the task-checkbox-brush icon; a check mark is overlaid when
 * checked.
 *
 * Pass [onLongClick] to also make the box itself long-pressable. When set, the toggle + long-click
 * are folded into one accessible control.
 */
@Composable
fun HighlighterCheckbox(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    tint: Color = IPlanColors.ink,
    onLongClick: (() -> Unit)? = null,
) {
    // Plain toggleable is used when there is no long-press, so the toggle keeps its standard
    // checkbox behaviour.
    val pressModifier =
        if (onLongClick == null) {
            Modifier.toggleable(
                value = checked,
                enabled = enabled,
                role = Role.Checkbox,
                onValueChange = onCheckedChange,
            )
        } else {
            // combinedClickable gives no toggle semantics, so the checked state is set by hand to
            // keep accessibility services reporting it like the toggleable branch.
            Modifier
                .semantics { toggleableState = ToggleableState(checked) }
                .combinedClickable(
                    enabled = enabled,
                    role = Role.Checkbox,
                    onClick = { onCheckedChange(!checked) },
                    onLongClick = onLongClick,
                )
        }
    // The caller's modifier is applied first, so a size or padding passed in wraps this fixed hit
    // area instead of replacing it.
    Box(
        modifier = modifier
            .size(CheckboxMetrics.hitSide)
            .alpha(if (enabled) 1f else 0.4f)
            .then(pressModifier),
        contentAlignment = Alignment.Center,
    ) {
        // The brush shape is always drawn; a check mark is overlaid only when done.
        IPlanIcon(AppIcon.TaskCheckboxBrush, null, Modifier.size(CheckboxMetrics.brushSide), tint = tint)
        // The check mark is shifted horizontally by checkOffset over the brush shape instead of
        // being centred.
        if (checked) {
            IPlanIcon(
                AppIcon.Check,
                null,
                Modifier
                    .offset(x = CheckboxMetrics.checkOffset)
                    .size(CheckboxMetrics.checkSide),
                tint = tint,
            )
        }
    }
}

/**
 * One task row: highlighter checkbox + title (+ subtitle) with a disclosure arrow that opens the
 * task on tap.
 */
@Composable
fun TaskRow(
    title: String,
    subtitle: String? = null,
    checked: Boolean = false,
    onCheckedChange: (Boolean) -> Unit = {},
    onClick: () -> Unit,
) {
    // onCheckedChange defaults to a no-op, so the checkbox is still drawn and clickable but
    // changes nothing unless the caller handles it.
    SuperItemRow(
        title = title,
        type = SuperItemType.RightTextWithArrow(onClick = onClick),
        subtitle = subtitle,
        composableLeftContent = {
            HighlighterCheckbox(
                checked = checked,
                onCheckedChange = onCheckedChange,
            )
        },
    )
}

/** A goal snapshot as a lightweight progress card. */
@Composable
fun HabitGoalCard(title: String, progress: String, fraction: Float) {
    IPlanCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(progress, style = MaterialTheme.typography.bodyMedium, color = IPlanColors.secondary)
            // The fraction is clamped before drawing, e.g. 1.3 shows a full bar and -0.2 an empty
            // one.
            LinearProgressIndicator(
                progress = { fraction.coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth(),
                color = IPlanColors.green,
                trackColor = IPlanColors.accentWash,
            )
        }
    }
}
