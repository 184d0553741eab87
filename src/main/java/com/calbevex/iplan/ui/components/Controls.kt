/*
 * Theme-styled Compose controls that hold no state of their own: each one draws the values it is
 * given and reports taps through callbacks, so a control only changes when the caller passes back
 * a new value. Colors come from IPlanColors, and sizes come from metrics objects such as
 * SwitchMetrics and CheckboxMetrics. A disabled control is dimmed with alpha and also has its
 * click handling turned off. The progress widgets clamp fractions into 0..1 before drawing.
 * HighlighterCheckbox is reused as the leading slot of TaskRow, which itself builds on
 * SuperItemRow.
 */
package com.calbevex.iplan.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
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
    // The thumb slides from 0 (off) to trackWidth minus thumbSide (on), so its right edge stops at
    // the track's end; for example, a 50 dp track with a 20 dp thumb gives 30 dp of travel, which
    // animateDpAsState tweens between.
    val thumbX = animateDpAsState(
        targetValue = if (checked) SwitchMetrics.trackWidth - SwitchMetrics.thumbSide else 0.dp,
        label = "switchThumb",
    )
    val trackFill = if (checked) IPlanColors.accent else SwitchMetrics.offTrackColor

    // The outer box is the touch target, sized by hitSide rather than by the track. Toggling is
    // attached only when onCheckedChange is non-null; with a null callback the switch is
    // display-only and has no Switch role, so enabled then changes only the alpha.
    Box(
        modifier = Modifier
            .size(SwitchMetrics.hitSide)
            .alpha(if (enabled) 1f else SwitchMetrics.DisabledAlpha)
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
        // The track is centered inside the hit area, so any gap between hitSide and trackWidth
        // falls equally on both sides.
        Box(
            modifier = Modifier
                .width(SwitchMetrics.trackWidth)
                .height(SwitchMetrics.trackHeight)
                .background(trackFill, CircleShape),
            contentAlignment = Alignment.TopStart,
        ) {
            // The label sits on the side the thumb has left: "ON" at the start while the thumb
            // rests at the end, and "OFF" the other way round, so the thumb never covers the text.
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
        // The thumb is declared after the track so it paints on top. It is aligned to the outer
        // box's start, not the track's, so thumbInset must also absorb the margin between hit area
        // and track. The remember key is the State object itself, which stays the same across
        // recompositions, so the lambda is not rebuilt on every frame.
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
    // With no long-press handler, toggleable hands the negated value to onCheckedChange. With one,
    // combinedClickable is used instead and onClick sends !checked. Because combinedClickable
    // carries no on/off state, the semantics block adds toggleableState so accessibility services
    // still announce checked or unchecked.
    val pressModifier =
        if (onLongClick == null) {
            Modifier.toggleable(
                value = checked,
                enabled = enabled,
                role = Role.Checkbox,
                onValueChange = onCheckedChange,
            )
        } else {
            Modifier
                .semantics { toggleableState = ToggleableState(checked) }
                .combinedClickable(
                    enabled = enabled,
                    role = Role.Checkbox,
                    onClick = { onCheckedChange(!checked) },
                    onLongClick = onLongClick,
                )
        }
    // The caller's modifier is applied first, so caller padding or placement wraps the fixed hit
    // size. The press handling comes last, which makes the clickable area exactly hitSide.
    Box(
        modifier = modifier
            .size(CheckboxMetrics.hitSide)
            .alpha(if (enabled) 1f else CheckboxMetrics.DisabledAlpha)
            .then(pressModifier),
        contentAlignment = Alignment.Center,
    ) {
        // The brush shape is always drawn; a check mark is overlaid only when done.
        IPlanIcon(AppIcon.TaskCheckboxBrush, null, Modifier.size(CheckboxMetrics.brushSide), tint = tint)
        if (checked) {
            // The check mark is nudged by checkOffset horizontally so it sits over the brush
            // stroke rather than dead center; it uses the same tint as the brush.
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
    // Row taps go to onClick through the arrow type, while the checkbox keeps its own touch target
    // and toggle. The default onCheckedChange does nothing, so the checkbox responds to taps but
    // never changes unless the caller updates checked.
    SuperItemRow(
        title = title,
        type = SuperItemType.RightTextWithArrow(onClick = onClick),
        subtitle = subtitle,
        leading = {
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
    // The progress text is shown exactly as given and is not derived from fraction; only the bar
    // is clamped, so 1.4 draws a full bar and -0.2 an empty one.
    IPlanCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(progress, style = MaterialTheme.typography.bodyMedium, color = IPlanColors.secondary)
            LinearProgressIndicator(
                progress = { fraction.coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth(),
                color = IPlanColors.green,
                trackColor = IPlanColors.accentWash,
            )
        }
    }
}

/**
 * Outlined text field in the card style. [placeholder] shows while empty, [label] names the field;
 * [multiline] gives a taller box for notes.
 */
@Composable
fun IPlanTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    label: String? = null,
    singleLine: Boolean = false,
    multiline: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
) {
    // fillMaxWidth is appended after the caller's modifier, so the field always spans its parent.
    // A label or placeholder slot is passed only when its text is non-null; otherwise the slot
    // stays null and nothing is reserved. multiline raises minLines to 3 but does not cap the
    // height.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        label = label?.let { { Text(it) } },
        placeholder = placeholder?.let { { Text(it, color = IPlanColors.secondary) } },
        keyboardOptions = keyboardOptions,
        singleLine = singleLine,
        minLines = if (multiline) 3 else 1,
        shape = RoundedCornerShape(IPlanDimensions.cardRadius),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = IPlanColors.accent,
            unfocusedBorderColor = IPlanColors.border,
            focusedContainerColor = IPlanColors.card,
            unfocusedContainerColor = IPlanColors.card,
            cursorColor = IPlanColors.accent,
        ),
    )
}

/** Radio button with a label and an optional description; the whole row is the touch target. */
@Composable
fun IPlanRadioButton(
    selected: Boolean,
    label: String,
    description: String? = null,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // selectable sits on the whole row and is applied before padding, so the vertical padding is
    // part of the touch area. A disabled row is dimmed to 0.45 alpha.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, enabled = enabled, role = Role.RadioButton, onClick = onClick)
            .alpha(if (enabled) 1f else 0.45f)
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick is null so the radio does not become a second clickable inside the row; taps
        // reach only the row's selectable.
        RadioButton(
            selected = selected,
            onClick = null,
            enabled = enabled,
            colors = RadioButtonDefaults.colors(selectedColor = IPlanColors.accent, unselectedColor = IPlanColors.secondary),
        )
        Column {
            Text(label, style = MaterialTheme.typography.bodyLarge, color = IPlanColors.ink)
            // Without a description the column holds just the label, so the row shrinks to one
            // line.
            if (description != null) {
                Text(description, style = MaterialTheme.typography.labelMedium, color = IPlanColors.secondary)
            }
        }
    }
}

/** Done count over total, e.g. 3/5, beside a bar of the same fraction. */
@Composable
fun TaskProgress(completed: Int, total: Int) {
    // With 3 of 5 done the bar is 0.6 full. With 7 of 5 it clamps to full while the text still
    // reads 7/5, and a negative total also yields an empty bar.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An empty total shows an empty bar rather than dividing by zero.
        LinearProgressIndicator(
            progress = { if (total > 0) (completed.toFloat() / total).coerceIn(0f, 1f) else 0f },
            modifier = Modifier.weight(1f),
            color = IPlanColors.green,
            trackColor = IPlanColors.accentWash,
        )
        // The counter uses the raw values, unclamped, so it can disagree with the bar.
        Text("$completed/$total", style = MaterialTheme.typography.labelMedium, color = IPlanColors.secondary)
    }
}

/**
 * Ring filled to [progress] with a sweep gradient; a null progress spins a quarter arc without
 * end.
 */
@Composable
fun GradientProgressRing(
    modifier: Modifier = Modifier,
    progress: Float?,
    strokeWidth: Dp,
) {
    // The infinite transition is set up only while progress is null: one linear 0–360° turn every
    // 1000 ms, restarting each second. With a known progress the rotation stays 0.
    val rotation = if (progress == null) {
        rememberInfiniteTransition(label = "ring").animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(tween(durationMillis = 1000, easing = LinearEasing)),
            label = "ringRotation",
        ).value
    } else {
        0f
    }
    Canvas(modifier) {
        // The drawing is inset by half the stroke so the stroke stays inside the canvas; a 100 px
        // canvas with an 8 px stroke gives a 92×92 arc at (4,4).
        val stroke = strokeWidth.toPx()
        val arcSize = Size(size.width - stroke, size.height - stroke)
        val topLeft = Offset(stroke / 2, stroke / 2)
        // The background ring is a full 360° circle in accentWash, drawn first so the progress arc
        // paints over it.
        drawArc(IPlanColors.accentWash, 0f, 360f, false, topLeft, arcSize, style = Stroke(stroke))
        // The gradient runs accent, red, accent around the canvas center, so the colors match
        // where the sweep wraps. It does not turn with the spinning arc, so the arc passes through
        // changing colors.
        val brush = Brush.sweepGradient(listOf(IPlanColors.accent, IPlanColors.red, IPlanColors.accent), center)
        // A progress of 0.4 becomes a 144° arc; a null progress uses 0.25, which gives the 90°
        // spinning quarter arc.
        val sweep = (progress?.coerceIn(0f, 1f) ?: 0.25f) * 360f
        // Arcs start at 12 o'clock; the spinning arc is turned by the running rotation.
        drawArc(brush, rotation - 90f, sweep, false, topLeft, arcSize, style = Stroke(stroke, cap = StrokeCap.Round))
    }
}
