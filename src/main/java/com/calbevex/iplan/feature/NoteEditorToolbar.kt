/*
 * Draws the note editor's bottom tool row and the input panel that can appear under it, and
 * reports every user choice back through callbacks. Both composables keep no state of their own
 * apart from the panel's scroll position: the caller passes in the open panel, the formatting
 * values and the colors, and it applies the changes. Colors are held as plain 24-bit RGB ints and
 * turned into opaque Compose colors by noteColor. The toolbar highlights the tool whose panel
 * matches the one passed in, and NoteEditorInputPanel shows the controls for that same panel.
 */
package com.calbevex.iplan.feature

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calbevex.iplan.R
import com.calbevex.iplan.ui.components.AppColorSelectionContentView
import com.calbevex.iplan.ui.theme.IPlanColors
import java.text.NumberFormat
import kotlin.math.roundToInt

/**
 * Stored without an alpha byte, like the PaperColors entries, and equal to the first of them.
 */
internal const val DefaultNotePaperRgb = 0x00FFFFFF

private val ToolbarHeight = 48.dp
private val ToolbarInset = 12.dp
private val ToolSide = 40.dp
private val ToolIconSide = 24.dp
private val ToolCorner = 8.dp
private val ToolbarGap = 8.dp
private val ColorLetterSize = 22.sp
private val PanelInset = 20.dp
private val PanelTopInset = 24.dp
private val PanelDefaultHeight = 216.dp
private val PaperSwatchSize = 40.dp
private val PaperSwatchGap = 12.dp
/**
 * The paper panel marks a swatch as selected only when its int exactly equals the current paper
 * value. A paper value outside this list leaves no swatch marked.
 */
private val PaperColors = listOf(0x00FFFFFF, 0x00FFFDE8, 0x00DDF9D8, 0x00D8EEF8)

@Composable
fun NoteEditorToolbar(
    panel: NoteEditorPanel?,
    bold: Boolean,
    foreground: Int?,
    enabled: Boolean,
    canHideKeyboard: Boolean,
    paperColor: Color,
    onInsert: () -> Unit,
    onBold: () -> Unit,
    onPanel: (NoteEditorPanel) -> Unit,
    onKeyboard: () -> Unit
) {
    // The height is fixed. The divider sits on top, and the tool row fills the rest through
    // weight(1f).
    Column(
        Modifier
            .fillMaxWidth()
            .height(ToolbarHeight)
            .background(paperColor)
    ) {
        HorizontalDivider(color = IPlanColors.border)
        BoxWithConstraints(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = ToolbarInset)
        ) {
            // Gaps shrink first, then the tool sides, so the row fits narrow widths.
            val gap = ((maxWidth - ToolSide * 6) / 6)
                .coerceIn(0.dp, ToolbarGap)
            // There are six tools and seven row children (the Spacer is one), so spacedBy adds six
            // gaps. For example, with a 300dp width the gap is (300-240)/6 = 10, clamped to 8, and
            // the side is (300-48)/6 = 42, clamped to 40. With a 228dp width the gap is -2,
            // clamped to 0, and the side is 228/6 = 38.
            val side = ((maxWidth - gap * 6) / 6)
                .coerceIn(0.dp, ToolSide)
            Row(
                Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The insert and keyboard tools use the default selected = false, so they are
                // never highlighted.
                NoteTool(R.drawable.note_image_add, stringResource(R.string.note_image_insert), side, enabled, onClick = onInsert)
                NoteTool(R.drawable.note_bold, stringResource(R.string.note_bold), side, enabled, bold, onBold)
                val colorLabel = stringResource(R.string.note_color)
                // The color tool is a hand-built Box rather than a NoteTool, so that it can draw a
                // letter tinted with the current text color. Its semantics block supplies the
                // spoken label.
                Box(
                    Modifier
                        .size(side)
                        .clip(RoundedCornerShape(ToolCorner))
                        .background(toolBackground(panel == NoteEditorPanel.Color))
                        .clickable(enabled = enabled, role = Role.Button) { onPanel(NoteEditorPanel.Color) }
                        .semantics { contentDescription = colorLabel },
                    contentAlignment = Alignment.Center
                ) {
                    // A null foreground means no explicit text color, so the letter is drawn in
                    // the default ink.
                    Text(
                        "A",
                        color = if (foreground != null) noteColor(foreground) else IPlanColors.ink,
                        fontSize = ColorLetterSize,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                NoteTool(
                    R.drawable.note_para_spacing,
                    stringResource(R.string.note_line_spacing),
                    side,
                    enabled,
                    panel == NoteEditorPanel.Paragraph
                ) { onPanel(NoteEditorPanel.Paragraph) }
                NoteTool(R.drawable.note_3color_ring, stringResource(R.string.note_paper), side, enabled, panel == NoteEditorPanel.Paper) {
                    onPanel(NoteEditorPanel.Paper)
                }
                // The weighted Spacer takes the leftover width, which pushes the keyboard tool to
                // the far right.
                Spacer(Modifier.weight(1f))
                // Only the icon and the label change with canHideKeyboard. The same onKeyboard
                // callback runs in both states, and the caller decides what it does.
                NoteTool(
                    if (canHideKeyboard) R.drawable.note_keyboard_down else R.drawable.note_keyboard_up,
                    stringResource(if (canHideKeyboard) R.string.note_keyboard_hide else R.string.note_keyboard_show),
                    side,
                    enabled,
                    onClick = onKeyboard
                )
            }
        }
    }
}

/**
 * Square icon button shared by the toolbar. When disabled, it stops taking clicks and tints its
 * icon with the secondary color.
 */
@Composable
private fun NoteTool(
    icon: Int,
    label: String,
    side: androidx.compose.ui.unit.Dp,
    enabled: Boolean,
    selected: Boolean = false,
    onClick: () -> Unit
) {
    Box(
        Modifier
            .size(side)
            .clip(RoundedCornerShape(ToolCorner))
            .background(toolBackground(selected))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            painterResource(icon),
            contentDescription = label,
            modifier = Modifier.size(ToolIconSide),
            tint = if (enabled) IPlanColors.ink else IPlanColors.secondary
        )
    }
}

/**
 * A selected tool gets a faint wash of ink at 10% alpha. Any other tool stays transparent.
 */
private fun toolBackground(selected: Boolean): androidx.compose.ui.graphics.Color =
    if (selected) IPlanColors.ink.copy(alpha = 0.1f) else androidx.compose.ui.graphics.Color.Transparent

/**
 * ORs a full alpha byte onto the RGB value, so 0x123456 becomes 0xFF123456. Any alpha bits already
 * present in rgb end up fully opaque.
 */
fun noteColor(rgb: Int): androidx.compose.ui.graphics.Color = androidx.compose.ui.graphics.Color(0xFF000000 or rgb.toLong())

/**
 * Shows the controls for the given panel. Each change goes to the matching callback, and the
 * caller stores the new value and passes it back in.
 */
@Composable
fun NoteEditorInputPanel(
    panel: NoteEditorPanel,
    keyboardHeight: Dp,
    availableHeight: Dp,
    foreground: Int?,
    paper: Int,
    lineSpacing: Float,
    paragraphSpacing: Float,
    imageRatio: Float,
    onColor: (Int) -> Unit,
    onPaper: (Int) -> Unit,
    onSpacing: (Float, Float) -> Unit,
    onImageRatio: (Float) -> Unit
) {
    val content = Modifier.padding(start = PanelInset, top = PanelTopInset, end = PanelInset)
    // The panel is at least as tall as the keyboard, and never shorter than 216dp, but the cap is
    // applied last. For example, a 0dp keyboard with 500dp available gives 216dp, and a 300dp
    // keyboard with 250dp available gives 250dp. The paper color fills the background, and content
    // taller than the panel scrolls.
    val modifier = Modifier
        .fillMaxWidth()
        .height(keyboardHeight.coerceAtLeast(PanelDefaultHeight).coerceAtMost(availableHeight))
        .background(noteColor(paper))
        .verticalScroll(rememberScrollState())
    // The padding is chained after verticalScroll, so it lies inside the scrolled content.
    Column(modifier.then(content)) {
        when (panel) {
            NoteEditorPanel.Color -> AppColorSelectionContentView(foreground) { onColor(it) }

            NoteEditorPanel.Paragraph -> {
                val label = stringResource(R.string.note_line_spacing)
                // The label shows the value rounded to a whole number, while the slider itself
                // keeps the fractional value.
                val value = lineSpacing.roundToInt().toString()
                // Each spacing slider reports both values, passing the other one through
                // unchanged. Line spacing runs from 0 to 16 and paragraph spacing from 0 to 32.
                NoteSlider(label, value, lineSpacing, 0f..16f) { onSpacing(it, paragraphSpacing) }
                val paragraphLabel = stringResource(R.string.note_paragraph_spacing)
                val paragraphValue = paragraphSpacing.roundToInt().toString()
                NoteSlider(paragraphLabel, paragraphValue, paragraphSpacing, 0f..32f) { onSpacing(lineSpacing, it) }
            }

            NoteEditorPanel.Paper -> Row(
                Modifier
                    .fillMaxWidth()
                    .selectableGroup(),
                horizontalArrangement = Arrangement.spacedBy(PaperSwatchGap, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top
            ) {
                PaperColors.forEachIndexed { index, rgb ->
                    val description = stringResource(R.string.note_paper_option, index + 1)
                    val shape = RoundedCornerShape(ToolCorner)
                    // The selected swatch gets a 2dp ink border, and the others get a 1dp border
                    // color. The RadioButton role inside selectableGroup lets accessibility
                    // services treat the swatches as one single-choice group.
                    Box(
                        Modifier
                            .size(PaperSwatchSize)
                            .clip(shape)
                            .background(noteColor(rgb))
                            .border(
                                if (rgb == paper) 2.dp else 1.dp,
                                if (rgb == paper) IPlanColors.ink else IPlanColors.border,
                                shape
                            )
                            .selectable(rgb == paper, role = Role.RadioButton) { onPaper(rgb) }
                            .semantics { contentDescription = description }
                    )
                }
            }

            NoteEditorPanel.Image -> {
                val label = stringResource(R.string.note_image_size)
                // The ratio is shown as a locale-formatted percentage, so 0.5 reads as 50%. The
                // slider is bounded by the minimum and maximum image widths.
                NoteSlider(label, NumberFormat.getPercentInstance().format(imageRatio), imageRatio, NoteMinimumImageWidth..NoteMaximumImageWidth, onImageRatio)
            }
        }
    }
}

/**
 * The caller formats the text shown next to the title, so the spacing sliders can show whole
 * numbers and the image slider a percentage.
 */
@Composable
private fun NoteSlider(title: String, displayValue: String, value: Float, range: ClosedFloatingPointRange<Float>, onChange: (Float) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(title, color = IPlanColors.ink, fontWeight = FontWeight.Medium)
        Text(displayValue, color = IPlanColors.secondary)
    }
    // The value is clamped into the range, so a stored value outside it still draws a valid thumb.
    // The callback receives the slider's own positions, which stay inside the range.
    Slider(
        value.coerceIn(range),
        onChange,
        Modifier.semantics { contentDescription = title },
        valueRange = range
    )
}
