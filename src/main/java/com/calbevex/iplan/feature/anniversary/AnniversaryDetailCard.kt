/*
 * Draws an anniversary card: a theme image cropped to fill a rounded, shadowed box, with a pill
 * badge for the metadata on top and, below it, a row pairing the title and date with a day-status
 * text. Text and badge colors come from the theme's text color. A white text color gets a lighter
 * date alpha and a dark translucent badge, and any other color gets the reverse. The day status
 * becomes an annotated string, rebuilt only when the status or theme changes, whose digit runs are
 * enlarged. Only the Graffiti theme adds a black text shadow.
 */
package com.calbevex.iplan.feature.anniversary

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow

@Composable
fun AnniversaryDetailCard(
    title: String,
    date: String,
    metadata: String,
    dayStatus: String,
    theme: AnniversaryTheme
) {
    val cardShape = RoundedCornerShape(DetailCardMetrics.radius)
    val cardShadowColor = theme.accentColor.copy(alpha = DetailCardMetrics.ShadowAlpha)
    val textColor = theme.textColor
    // The comparison with Color.White is exact equality, so an off-white text color takes the
    // dark-date and light-badge branches.
    val dateColor = textColor.copy(alpha = if (textColor == Color.White) DetailCardMetrics.LightDateAlpha else DetailCardMetrics.DarkDateAlpha)
    val badgeColor = if (textColor == Color.White) {
        Color.Black.copy(alpha = DetailCardMetrics.DarkBadgeAlpha)
    } else {
        Color.White.copy(alpha = DetailCardMetrics.LightBadgeAlpha)
    }
    // A null shadow passed into TextStyle below means the title, date and status draw without a
    // shadow for every other theme.
    val textShadow = if (theme == AnniversaryTheme.Graffiti) {
        Shadow(color = Color.Black, blurRadius = DetailCardMetrics.TextShadowRadius)
    } else {
        null
    }
    // Digit runs in the status are enlarged; a status without digits is styled as a whole.
    val formattedDayStatus = remember(dayStatus, theme) {
        // The key includes theme because textColor, used in the spans, comes from it. Digit runs
        // are found before building so the empty case can style the whole string instead.
        val numberMatches = DayDigits.findAll(dayStatus).toList()
        buildAnnotatedString {
            append(dayStatus)
            if (numberMatches.isEmpty()) {
                addStyle(
                    SpanStyle(
                        color = textColor,
                        fontSize = DetailCardMetrics.statusTodaySize,
                        fontWeight = FontWeight.Bold
                    ),
                    start = 0,
                    end = length
                )
            }
            // Span ends are exclusive while IntRange.last is inclusive, hence the +1. For example,
            // "In 12 days" matches range 3..4 and styles characters 3 until 5. These spans
            // override the Text's accent color and statusTextSize only for the matched characters.
            numberMatches.forEach { match ->
                addStyle(
                    SpanStyle(
                        color = textColor,
                        fontSize = DetailCardMetrics.statusNumberSize,
                        fontWeight = FontWeight.Bold
                    ),
                    start = match.range.first,
                    end = match.range.last + 1
                )
            }
        }
    }

    // With clip = true the shadow modifier also clips the image and content to the rounded shape.
    // The accent color tints both the ambient and spot shadows.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(DetailCardMetrics.height)
            .shadow(
                elevation = DetailCardMetrics.shadowElevation,
                shape = cardShape,
                clip = true,
                ambientColor = cardShadowColor,
                spotColor = cardShadowColor
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // matchParentSize sizes the image to the Box without taking part in measuring it, so the
        // fixed card height decides the size. Crop then fills that area and trims the overflow.
        // The image is decorative, so it has no content description.
        Image(
            painter = painterResource(theme.image),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop
        )
        // The Column has no bottom padding, so content stacks from the top and may be cut off by
        // the fixed card height if it grows.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = DetailCardMetrics.horizontalInset,
                    end = DetailCardMetrics.statusEndInset,
                    top = DetailCardMetrics.topInset
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // CircleShape on a fixed-height row makes a pill. The horizontal padding equals the
            // dot-to-text spacing, so the gaps look even.
            Row(
                modifier = Modifier
                    .height(DetailCardMetrics.badgeHeight)
                    .background(badgeColor, CircleShape)
                    .padding(horizontal = DetailCardMetrics.badgeSpacing),
                horizontalArrangement = Arrangement.spacedBy(DetailCardMetrics.badgeSpacing),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(DetailCardMetrics.badgeDotSize)
                        .background(theme.accentColor, CircleShape)
                )
                Text(
                    text = metadata,
                    color = theme.accentColor,
                    fontSize = DetailCardMetrics.badgeTextSize,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Spacer(modifier = Modifier.height(DetailCardMetrics.titleTopSpacing))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(DetailCardMetrics.statusSpacing),
                verticalAlignment = Alignment.Top
            ) {
                // weight(1f) gives the title and date whatever width remains after the status
                // text, which is capped at statusMaxWidth. alignBy(FirstBaseline) lines up the
                // title's first baseline with the status's first line instead of their top edges.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .alignBy(FirstBaseline),
                    verticalArrangement = Arrangement.spacedBy(DetailCardMetrics.titleDateSpacing),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = title,
                        color = textColor,
                        fontSize = DetailCardMetrics.titleSize,
                        fontWeight = FontWeight.Bold,
                        lineHeight = DetailCardMetrics.titleLineHeight,
                        style = TextStyle(shadow = textShadow),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        text = date,
                        color = dateColor,
                        fontSize = DetailCardMetrics.dateSize,
                        fontWeight = FontWeight.Medium,
                        style = TextStyle(shadow = textShadow),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // Characters not covered by a digit span keep the accent color and statusTextSize.
                // When the status has no digits, the whole-string span replaces both with
                // textColor and statusTodaySize.
                Text(
                    modifier = Modifier
                        .widthIn(max = DetailCardMetrics.statusMaxWidth)
                        .alignBy(FirstBaseline),
                    text = formattedDayStatus,
                    color = theme.accentColor,
                    fontSize = DetailCardMetrics.statusTextSize,
                    fontWeight = FontWeight.SemiBold,
                    style = TextStyle(shadow = textShadow),
                    lineHeight = DetailCardMetrics.statusLineHeight,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/**
 * \p{Nd} matches any Unicode decimal digit, not only ASCII 0–9, and + groups consecutive digits so
 * a number like 365 forms a single run.
 */
private val DayDigits = Regex("""\p{Nd}+""")
