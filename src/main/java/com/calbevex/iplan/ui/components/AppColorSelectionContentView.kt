/*
 * Draws a color picker whose tabs switch between a grid of preset swatches, an OKLCH panel with
 * lightness and hue sliders, and a spectrum field that maps a 2D touch to hue, saturation and
 * value. Every panel reports a pick as a 24-bit RGB Int through onColorSelected. The caller's
 * color is masked to RGB once and handed to whichever panel is shown. colorAlpha only tints
 * previews. The slider and spectrum panels keep a ColorTuning from rememberColorTuning and read
 * touches through trackColorTouch, which turns pointer positions into 0..1 fractions. The
 * extension functions at the end convert between Color, RGB Ints and panel positions.
 */
package com.calbevex.iplan.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.colorspace.ColorSpaces
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calbevex.iplan.R
import com.calbevex.iplan.ui.theme.IPlanColors
import kotlin.math.PI
import kotlin.math.atan2

@Composable
fun AppColorSelectionContentView(
    selectedColorRGB: Int?,
    modifier: Modifier = Modifier,
    colors: List<AppColorPreset> = AppColorPalettes.default,
    colorAlpha: Float = 1.0f,
    enabled: Boolean = true,
    onColorSelected: (Int) -> Unit
) {
    // rememberSaveable keeps the chosen tab across configuration changes. The two scroll states
    // live here, not in the panels, so each panel gets its old scroll offset back after the user
    // switches tabs and returns.
    var selectedMode by rememberSaveable { mutableStateOf(ColorSelectionMode.Preset) }
    val presetScrollState = rememberScrollState()
    val advancedScrollState = rememberScrollState()
    // Drops the alpha byte so that later comparisons and conversions see only RGB; for example,
    // 0x80FF0000 becomes 0x00FF0000.
    val selectedRgb = selectedColorRGB?.and(0x00FFFFFF)
    val normalizedAlpha = colorAlpha.coerceIn(0f, 1f)
    // This is ceiling division by the column count. With 12 presets and 5 columns it gives (12 +
    // 4) / 5 = 3 rows. An empty list gives 0, which is raised to 1.
    val visibleRows = ((colors.size + PresetColumns - 1) / PresetColumns).coerceAtLeast(1)
    // The panel is sized for the whole preset grid but is never shorter than the minimum. Three
    // rows give 68 * 3 + 12 * 2 = 228dp, which is used. Two rows give 148dp, so 220dp is used.
    val panelHeight = maxOf(
        CellHeight * visibleRows + CellSpacing * (visibleRows - 1),
        MinimumPanelHeight
    )

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = HorizontalInset, end = HorizontalInset, bottom = BottomInset),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            Modifier
                .widthIn(max = TabsWidth)
                .fillMaxWidth()
                .height(TabsHeight)
                .selectableGroup(),
            verticalAlignment = Alignment.Top
        ) {
            // Each mode gets an equal-width tab whose click only changes selectedMode. The panel
            // below switches on that state.
            ColorSelectionMode.entries.forEach { mode ->
                val isSelected = mode == selectedMode
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .selectable(
                            selected = isSelected,
                            enabled = enabled,
                            role = Role.Tab,
                            onClick = { selectedMode = mode }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = stringResource(mode.label),
                        color = if (isSelected) IPlanColors.actionBlue else SecondaryText,
                        style = pickerTextStyle(TabFontSize, if (isSelected) FontWeight.SemiBold else FontWeight.Normal),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false
                    )
                }
            }
        }

        Spacer(Modifier.height(ContentTop))

        // The fixed height keeps the picker from resizing when tabs change, and clipToBounds keeps
        // taller panel content inside it.
        Box(
            Modifier
                .fillMaxWidth()
                .height(panelHeight)
                .clipToBounds(),
            contentAlignment = Alignment.TopStart
        ) {
            when (selectedMode) {
                ColorSelectionMode.Preset -> ColorPresets(
                    colors = colors,
                    selectedRgb = selectedRgb,
                    alpha = normalizedAlpha,
                    enabled = enabled,
                    scrollState = presetScrollState,
                    onColorSelected = onColorSelected
                )
                ColorSelectionMode.Oklch -> OklchPanel(
                    selectedRgb = selectedRgb,
                    alpha = normalizedAlpha,
                    enabled = enabled,
                    scrollState = advancedScrollState,
                    onColorSelected = onColorSelected
                )
                // The spectrum panel takes no alpha and no scroll state; it fills the whole panel
                // box.
                ColorSelectionMode.Spectrum -> SpectrumPanel(
                    selectedRgb = selectedRgb,
                    enabled = enabled,
                    onColorSelected = onColorSelected
                )
            }
        }
    }
}

@Composable
private fun ColorPresets(
    colors: List<AppColorPreset>,
    selectedRgb: Int?,
    alpha: Float,
    enabled: Boolean,
    scrollState: ScrollState,
    onColorSelected: (Int) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(CellSpacing),
        horizontalAlignment = Alignment.Start
    ) {
        // Presets are laid out in rows of PresetColumns, in list order.
        colors.chunked(PresetColumns).forEach { rowColors ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(CellSpacing),
                verticalAlignment = Alignment.Top
            ) {
                // A short last row is padded with weighted spacers so its cells keep the same
                // width as cells in full rows. With 12 presets, the last row holds 2 swatches and
                // 3 spacers.
                for (column in 0 until PresetColumns) {
                    val option = rowColors.getOrNull(column)
                    if (option == null) {
                        Spacer(Modifier.weight(1f))
                    } else {
                        // A match is checked on RGB only, the same way selectedRgb was masked, so
                        // presets that differ only in alpha count as the same color.
                        val candidateRgb = option.rgb and 0x00FFFFFF
                        val isSelected = selectedRgb == candidateRgb
                        val cellShape = RoundedCornerShape(CellCorner)
                        // The border is always drawn and is only transparent when the cell is not
                        // selected, so selecting a cell does not shift its layout.
                        Column(
                            Modifier
                                .weight(1f)
                                .height(CellHeight)
                                .clip(cellShape)
                                .border(
                                    CellBorder,
                                    if (isSelected) IPlanColors.actionBlue else Color.Transparent,
                                    cellShape
                                )
                                .selectable(
                                    selected = isSelected,
                                    enabled = enabled,
                                    role = Role.Button,
                                    onClick = { if (!isSelected) onColorSelected(candidateRgb) }
                                )
                                .padding(top = CellTop),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Box(
                                Modifier
                                    .size(SwatchSize)
                                    .background(
                                        option.rgb.toPickerColor().copy(alpha = alpha),
                                        RoundedCornerShape(SwatchCorner)
                                    )
                            )
                            Spacer(Modifier.height(NameTop))
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .height(NameHeight)
                                    .padding(horizontal = NameInset),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = stringResource(option.label),
                                    color = if (isSelected) MainText else SecondaryText,
                                    style = pickerTextStyle(NameSize, FontWeight.Medium),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    softWrap = false
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun <T> rememberColorTuning(selectedRgb: Int?, positionFor: (Color) -> T): ColorTuning<T> {
    // The remember has no keys, so the tuning is built once from the first selectedRgb. When no
    // color is selected, its position is taken from MainText.
    val tuning = remember {
        ColorTuning(
            selectedRgb,
            positionFor(selectedRgb?.toPickerColor() ?: MainText)
        )
    }
    // Runs after every successful composition and passes the latest selectedRgb and mapping to the
    // tuning. A color chosen outside this panel therefore reaches the same tuning object.
    SideEffect { tuning.synchronize(selectedRgb, positionFor) }
    return tuning
}

@Composable
private fun OklchPanel(
    selectedRgb: Int?,
    alpha: Float,
    enabled: Boolean,
    scrollState: ScrollState,
    onColorSelected: (Int) -> Unit
) {
    val tuning = rememberColorTuning(selectedRgb, Color::oklchPosition)
    val oklch = tuning.position
    val lightnessDescription = stringResource(R.string.app_color_picker_lightness)
    val hueDescription = stringResource(R.string.app_color_picker_hue)
    // The lightness track is rebuilt only when the hue changes. Its 49 samples run evenly from
    // MinimumLightness to MaximumLightness; for example, step 24 gives progress 0.5 and lightness
    // 0.715.
    val lightnessColors = remember(oklch.hue) {
        List(GradientSamples) { step ->
            val progress = step / (GradientSamples - 1).toFloat()
            OklchPosition(
                lightness = MinimumLightness + progress * (MaximumLightness - MinimumLightness),
                hue = oklch.hue
            ).toColor()
        }
    }
    // The hue track is rebuilt only when the lightness changes. Hue runs from 0 to 1 across the 49
    // samples at the current lightness.
    val hueColors = remember(oklch.lightness) {
        List(GradientSamples) { step ->
            OklchPosition(
                lightness = oklch.lightness,
                hue = step / (GradientSamples - 1).toFloat()
            ).toColor()
        }
    }

    // Both the 24-bit RGB of the new position and the position itself go to tuning.select,
    // together with the caller's callback.
    fun select(updated: OklchPosition) {
        tuning.select(updated.toColor().rgbValue(), updated, onColorSelected)
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(scrollState),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(PreviewHeight)
                .background(tuning.color.copy(alpha = alpha), RoundedCornerShape(PreviewCorner))
        )
        Spacer(Modifier.height(PreviewSpacing))
        Column(
            verticalArrangement = Arrangement.spacedBy(RowSpacing),
            horizontalAlignment = Alignment.Start
        ) {
            Text(lightnessDescription, color = SecondaryText, style = pickerTextStyle(SliderLabelSize, FontWeight.Medium))
            ColorGradientSlider(
                description = lightnessDescription,
                value = oklch.lightness,
                range = MinimumLightness..MaximumLightness,
                colors = lightnessColors,
                enabled = enabled,
                onPositionChanged = { select(tuning.position.copy(lightness = it)) }
            )
            Text(hueDescription, color = SecondaryText, style = pickerTextStyle(SliderLabelSize, FontWeight.Medium))
            ColorGradientSlider(
                description = hueDescription,
                value = oklch.hue,
                range = 0f..1f,
                colors = hueColors,
                enabled = enabled,
                onPositionChanged = { select(tuning.position.copy(hue = it)) }
            )
            Text(stringResource(R.string.app_color_picker_oklch_description), color = SecondaryText, style = pickerTextStyle(DescriptionSize, FontWeight.Normal))
        }
    }
}

@Composable
private fun ColorGradientSlider(
    description: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    colors: List<Color>,
    enabled: Boolean,
    onPositionChanged: (Float) -> Unit
) {
    // The brush is rebuilt only when a new color list arrives, and the panels above remember those
    // lists.
    val gradient = remember(colors) { Brush.horizontalGradient(colors) }
    // This is the thumb's fraction along the range; lightness 0.715 in 0.66..0.77 gives 0.5.
    val progress = (value - range.start) / (range.endInclusive - range.start)
    val sliderModifier = Modifier
        .fillMaxWidth()
        .height(SliderHeight)
        .semantics(mergeDescendants = false) {
            contentDescription = description
            progressBarRangeInfo = ProgressBarRangeInfo(value, range)
            if (enabled) {
                // Accessibility services may set the value directly. The request is clamped into
                // the range before it reaches onPositionChanged, and the action reports it was
                // handled.
                setProgress { requested ->
                    onPositionChanged(requested.coerceIn(range.start, range.endInclusive))
                    true
                }
            } else {
                disabled()
            }
        }
    Canvas(
        sliderModifier.trackColorTouch(enabled, ThumbDiameter / 2f) { offset ->
            onPositionChanged(range.start + (range.endInclusive - range.start) * offset.x)
        }
    ) {
        val trackHeight = TrackHeight.toPx()
        val thumbRadius = ThumbDiameter.toPx() / 2f
        val y = center.y - trackHeight / 2f
        drawRoundRect(
            brush = gradient,
            topLeft = Offset(0f, y),
            size = Size(size.width, trackHeight),
            cornerRadius = CornerRadius(trackHeight / 2f)
        )
        // The drawn thumb uses the same inset as the touch mapping. With a width of 300px and a
        // radius of 20px, progress 0.5 puts the thumb at 20 + 260 * 0.5 = 150.
        val thumbX = thumbRadius + (size.width - thumbRadius * 2f).coerceAtLeast(0f) * progress
        // The border width equals the radius, so drawColorIndicator skips the inner circle and the
        // thumb is a plain white disc with a shadow.
        drawColorIndicator(Offset(thumbX, center.y), thumbRadius, Color.White, Color.White, thumbRadius)
    }
}

@Composable
private fun SpectrumPanel(
    selectedRgb: Int?,
    enabled: Boolean,
    onColorSelected: (Int) -> Unit
) {
    val tuning = rememberColorTuning(selectedRgb, Color::spectrumPosition)
    val arbitraryDescription = stringResource(R.string.app_color_picker_arbitrary)
    val horizontalGradient = remember {
        // Seven hues at 0, 60, …, 360 degrees. The first and last are both red, so the gradient
        // wraps around the hue circle.
        Brush.horizontalGradient(List(HueSamples) { Color.hsv(it * 360f / 6f, 1f, 1f) })
    }
    val verticalGradient = remember {
        // Above PureColorPosition, white fades to transparent. Below it, transparent fades to
        // black. The hard stop at 0.5 leaves the pure hues visible along the middle line.
        Brush.verticalGradient(
            0f to Color.White,
            PureColorPosition to Color.White.copy(alpha = 0f),
            PureColorPosition to Color.Black.copy(alpha = 0f),
            1f to Color.Black
        )
    }
    val spectrumModifier = Modifier
        .fillMaxSize()
        .semantics {
            contentDescription = arbitraryDescription
            if (!enabled) disabled()
        }
    Canvas(
        spectrumModifier.trackColorTouch(enabled) { offset ->
            val saturation = (offset.y / PureColorPosition).coerceAtMost(1f)
            val value = ((1f - offset.y) / PureColorPosition).coerceAtMost(1f)
            // The raw normalized offset is stored as the position, not the one derived back from
            // RGB.
            tuning.select(Color.hsv(offset.x * 360f, saturation, value).rgbValue(), offset, onColorSelected)
        }
    ) {
        val cornerRadius = CornerRadius(SpectrumCorner.toPx())
        drawRoundRect(brush = horizontalGradient, cornerRadius = cornerRadius)
        drawRoundRect(brush = verticalGradient, cornerRadius = cornerRadius)
        val indicatorRadius = IndicatorDiameter.toPx() / 2f
        // The indicator centre is kept at least one radius inside each edge. The coerceAtLeast
        // keeps the upper bound at or above the lower bound when the canvas is narrower than the
        // indicator, where coerceIn would otherwise throw.
        val x = (size.width * tuning.position.x)
            .coerceIn(indicatorRadius, (size.width - indicatorRadius).coerceAtLeast(indicatorRadius))
        val y = (size.height * tuning.position.y)
            .coerceIn(indicatorRadius, (size.height - indicatorRadius).coerceAtLeast(indicatorRadius))
        // This draws a white ring around a disc of the tuned color.
        drawColorIndicator(Offset(x, y), indicatorRadius, Color.White, tuning.color, IndicatorBorder.toPx())
    }
}

private fun DrawScope.drawColorIndicator(
    center: Offset,
    radius: Float,
    fillBorderColor: Color,
    indicatorColor: Color,
    borderWidth: Float
) {
    // The shadow is a radial gradient that is solid at the disc's edge and fades to transparent
    // IndicatorShadow beyond it. The part inside the edge is covered by the fill.
    val shadowSize = radius + IndicatorShadow.toPx()
    drawCircle(
        brush = Brush.radialGradient(
            radius / shadowSize to Color.Black.copy(alpha = IndicatorShadowAlpha),
            1f to Color.Transparent,
            center = center,
            radius = shadowSize
        ),
        radius = shadowSize,
        center = center
    )
    drawCircle(fillBorderColor, radius, center)
    // The inner colored disc is drawn only when the border is thinner than the radius, which
    // leaves a ring of borderWidth in fillBorderColor.
    if (borderWidth < radius) drawCircle(indicatorColor, radius - borderWidth, center)
}

@Composable
private fun Modifier.trackColorTouch(
    enabled: Boolean,
    horizontalMapInset: Dp = 0.dp,
    onChanged: (Offset) -> Unit
): Modifier {
    // The gesture loop calls the newest lambda through this state, so pointerInput, which is keyed
    // only on the inset, need not restart when the callback changes.
    val latestCallback = rememberUpdatedState(onChanged)
    // When disabled, the modifier is returned unchanged and no touches are handled.
    if (!enabled) return this
    return pointerInput(horizontalMapInset) {
        val insetPx = horizontalMapInset.toPx()
        awaitEachGesture {
            // Maps a pointer position to 0..1 on both axes, excluding the horizontal inset.
            val normalized = { position: Offset ->
                val trackWidth = (size.width - insetPx * 2f).coerceAtLeast(1f)
                Offset(
                    ((position.x - insetPx) / trackWidth).coerceIn(0f, 1f),
                    (position.y / size.height.coerceAtLeast(1)).coerceIn(0f, 1f)
                )
            }
            val down = awaitFirstDown()
            // Consuming the down event and each drag change marks them handled for other pointer
            // handlers that check consumption.
            down.consume()
            // The first touch selects at once, so a tap without movement still picks a color.
            latestCallback.value(normalized(down.position))
            // Reports every move of the same pointer until it lifts or the gesture is cancelled.
            drag(down.id) { change ->
                change.consume()
                latestCallback.value(normalized(change.position))
            }
        }
    }
}

@Composable
private fun pickerTextStyle(size: TextUnit, weight: FontWeight): TextStyle =
    MaterialTheme.typography.bodySmall.copy(
        fontSize = size,
        fontWeight = weight,
        letterSpacing = 0.sp,
        lineHeight = (size.value + 2f).sp
    )

/**
 * Forces full opacity, so 0x00FF0000 becomes opaque red.
 */
internal fun Int.toPickerColor(): Color = Color(this or 0xFF000000.toInt())

/**
 * The inverse of toPickerColor's masking: it drops alpha and keeps only the RGB bits.
 */
private fun Color.rgbValue(): Int = toArgb() and 0x00FFFFFF

internal fun Color.oklchPosition(): OklchPosition {
    // Compose stores Oklab's L, a and b in the red, green and blue components.
    val oklab = convert(ColorSpaces.Oklab)
    // The hue angle is atan2(b, a) expressed in turns, which falls in -0.5..0.5. A negative turn
    // is wrapped by adding 1, so -0.25 becomes 0.75.
    val sourceHue = atan2(oklab.blue.toDouble(), oklab.green.toDouble()) / (PI * 2.0)
    // Lightness is clamped to the slider's range, and only lightness and hue are passed, so chroma
    // is not carried over.
    return OklchPosition(
        lightness = oklab.red.coerceIn(MinimumLightness, MaximumLightness),
        hue = if (sourceHue < 0.0) (sourceHue + 1.0).toFloat() else sourceHue.toFloat()
    )
}

internal fun Color.spectrumPosition(): Offset {
    val hsv = FloatArray(3)
    android.graphics.Color.colorToHSV(toArgb(), hsv)
    // This is the inverse of the spectrum touch mapping. A color at full value sits in the top
    // half at saturation * 0.5, so s = 0.4 gives y = 0.2. Otherwise it sits at 1 - value * 0.5, so
    // v = 0.6 gives y = 0.7. In the lower half the forward mapping always yields saturation 1.
    val vertical = if (hsv[2] >= 1f) hsv[1] * PureColorPosition else 1f - hsv[2] * PureColorPosition
    // Hue in degrees becomes a 0..1 horizontal fraction, so 180 degrees gives x = 0.5.
    return Offset(hsv[0] / 360f, vertical)
}

private const val PresetColumns = 5
/**
 * An odd count puts a sample exactly at each range's midpoint.
 */
private const val GradientSamples = 49
private const val HueSamples = 7
/**
 * These bound both the lightness slider and the clamp in oklchPosition.
 */
private const val MinimumLightness = 0.66f
private const val MaximumLightness = 0.77f
/**
 * This fraction is the height of the spectrum's pure-hue line. It is shared by the gradient, the
 * touch mapping and spectrumPosition.
 */
private const val PureColorPosition = 0.5f
private const val IndicatorShadowAlpha = 0.3f
private val TabsWidth = 280.dp
private val TabsHeight = 32.dp
private val TabFontSize = 13.sp
private val ContentTop = 16.dp
private val HorizontalInset = 16.dp
private val BottomInset = 20.dp
private val CellHeight = 68.dp
private val CellSpacing = 12.dp
private val CellTop = 8.dp
private val CellBorder = 1.5.dp
private val CellCorner = 12.dp
private val SwatchSize = 34.dp
private val SwatchCorner = 6.dp
private val NameTop = 4.dp
private val NameInset = 2.dp
private val NameHeight = 16.dp
private val NameSize = 11.sp
/**
 * This is also the fallback color for tuning when nothing is selected.
 */
internal val MainText = Color(0xFF323328)
private val SecondaryText = Color(0xFF929384)
private val MinimumPanelHeight = 220.dp
private val PreviewHeight = 40.dp
private val PreviewCorner = 12.dp
private val PreviewSpacing = 12.dp
private val RowSpacing = 6.dp
private val SliderHeight = 36.dp
private val TrackHeight = 14.dp
private val ThumbDiameter = 28.dp
private val SliderLabelSize = 12.sp
private val DescriptionSize = 11.sp
private val SpectrumCorner = 12.dp
private val IndicatorDiameter = 24.dp
private val IndicatorBorder = 3.dp
private val IndicatorShadow = 2.dp
