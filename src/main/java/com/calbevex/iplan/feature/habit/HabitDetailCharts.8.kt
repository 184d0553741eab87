package com.calbevex.iplan.feature.habit

import android.text.format.DateFormat
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

// Draws a chevron stroke; pointsLeft flips which side the tip is on.
@Composable
fun HabitDetailChevron(
    modifier: Modifier,
    color: Color,
    description: String? = null,
    pointsLeft: Boolean = false,
) {
    Canvas(
        modifier
            .then(
                description?.let {
                    Modifier.semantics(mergeDescendants = false) {
                        contentDescription = it
                    }
                } ?: Modifier,
            ),
    ) {
        val path = Path()
        // Both ends use this x and the tip sits at 1 minus it; with 0.36 the tip lands at 64% of
        // the width, pointing right.
        val horizontalInset = if (pointsLeft) 0.64f else 0.36f
        path.moveTo(size.width * horizontalInset, size.height * 0.18f)
        path.lineTo(size.width * (1f - horizontalInset), size.height * 0.50f)
        path.lineTo(size.width * horizontalInset, size.height * 0.82f)
        drawPath(
            color = color,
            path = path,
            style = Stroke(
                width = size.minDimension * 0.095f,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
            ),
        )
    }
}

private fun LocalDate.detailDate(locale: Locale, includesYear: Boolean): String {
    // The skeleton lets the locale choose field order and separators; the year appears only when
    // asked.
    val skeleton = if (includesYear) "yMMMd" else "MMMd"
    return format(DateTimeFormatter.ofPattern(DateFormat.getBestDateTimePattern(locale, skeleton), locale))
}

// Very large or very small non-zero values bypass the formatter so they are not rounded away.
private fun metricValueLabel(value: Double, formatter: NumberFormat, raw: Boolean = false): String {
    val absolute = abs(value)
    val useFullValue = raw ||
        absolute >= 1_000_000_000 ||
        (value != 0.0 && absolute < 0.01)
    // removeSuffix turns a whole number such as "5.0" into "5".
    return if (useFullValue) value.toString().removeSuffix(".0") else formatter.format(value)
}

private fun shortHabitDuration(duration: Double): String {
    // Fractions are truncated and negative input clamps to zero, so -5.0 shows "0s".
    val value = duration.toLong().coerceAtLeast(0L)
    return buildString {
        // Hours drop the seconds: 3725 gives "1h2m", while 125 gives "2m5s" and 59 gives "59s".
        if (value >= 3_600) append("${value / 3_600}h${(value / 60) % 60}m")
        else if (value >= 60) append("${value / 60}m${value % 60}s")
        else append("${value}s")
    }
}
