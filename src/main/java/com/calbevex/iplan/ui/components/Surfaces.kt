package com.calbevex.iplan.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.calbevex.iplan.app.LocalAppPreferences
import com.calbevex.iplan.ui.theme.IPlanColors

// Paper dots sit on a square grid, one dot per page inset.
private val PaperDotSpacing = IPlanDimensions.pageInset
private val PaperDotRadius = 1.dp
private val PaperDotColor = Color.Black.copy(alpha = 0.12f)

/** White rounded card with a hairline border; content is stacked in a column. */
@Composable
fun IPlanCard(
    modifier: Modifier = Modifier,
    containerColor: Color = IPlanColors.card,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(IPlanDimensions.cardRadius)
    // The caller's modifier comes first, so a shadow passed in is drawn outside the clip.
    Column(
        modifier = modifier
            .clip(shape)
            .background(containerColor, shape)
            .border(IPlanDimensions.borderWidth, IPlanColors.border, shape),
        content = content,
    )
}

/** A card in the paper colour instead of white. */
@Composable
fun PaperCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    IPlanCard(modifier, IPlanColors.paper, content)
}

/** Paper of [color], with the dot grid drawn over it when [dotted]. */
@Composable
fun PaperSurface(
    color: Color,
    dotted: Boolean,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier.background(color)) {
        if (!dotted) return@Canvas
        val step = PaperDotSpacing.toPx()
        // The grid starts half a step in, so no dot is cut by an edge.
        var y = step / 2
        while (y < size.height) {
            var x = step / 2
            while (x < size.width) {
                drawCircle(PaperDotColor, PaperDotRadius.toPx(), Offset(x, y))
                x += step
            }
            y += step
        }
    }
}

/** Page background in the paper colour and dot setting the user chose under Theme. */
@Composable
fun PaperBackground(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    val preferences = LocalAppPreferences.current
    Box(modifier) {
        PaperSurface(preferences.paperColor.color, preferences.paperDots, Modifier.matchParentSize())
        content()
    }
}

/** One paper dot, used to mark the selected row. */
@Composable
internal fun BackgroundDotMarker() {
    Box(Modifier.size(PaperDotRadius * 6).background(IPlanColors.accent, CircleShape))
}

/** Section heading with an optional secondary line, e.g. a count or a total. */
@Composable
fun SectionTitle(
    title: String,
    subtitle: String? = null,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium, color = IPlanColors.ink)
        if (subtitle != null) {
            Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = IPlanColors.secondary)
        }
    }
}

/** Centred placeholder for an empty list or a missing item. */
@Composable
fun EmptyState(
    title: String,
    message: String,
    icon: AppIcon? = null,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp, horizontal = IPlanDimensions.pageInset),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (icon != null) {
            IPlanIcon(icon, null, Modifier.size(40.dp), IPlanColors.secondary)
        }
        Text(title, style = MaterialTheme.typography.titleMedium, color = IPlanColors.ink, textAlign = TextAlign.Center)
        Text(message, style = MaterialTheme.typography.bodyMedium, color = IPlanColors.secondary, textAlign = TextAlign.Center)
    }
}

/** A short message in an accent-washed box, e.g. a validation or loading error. */
@Composable
fun InlineNotice(
    text: String,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        modifier = modifier
            .fillMaxWidth()
            .background(IPlanColors.accentWash, RoundedCornerShape(IPlanDimensions.cardRadius))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        style = MaterialTheme.typography.bodyMedium,
        color = IPlanColors.ink,
    )
}

/** Toast kinds; each one sets the colour of the toast's marker. */
enum class ToastType(val color: Color) {
    Error(IPlanColors.red),
}

/** A floating paper card with a coloured marker and a message. */
@Composable
fun PaperFloatingToast(
    toastType: ToastType,
    text: String,
    modifier: Modifier = Modifier,
    textColor: Color = IPlanColors.ink,
) {
    PaperCard(modifier.floatingControlShadow()) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(8.dp).background(toastType.color, CircleShape))
            Text(text, style = MaterialTheme.typography.bodyMedium, color = textColor)
        }
    }
}
