/*
 * Draws one anniversary entry as a card whose background picture, text colours, accent colour and
 * optional text shadow all come from the given AnniversaryTheme. Two layouts share that
 * background: a compact single row (title and date on the left, status and footer on the right)
 * and a taller stacked column. The date and footer lines appear only when they are non-null. Click
 * and long-click handlers attach to the content box inside IPlanCard, so the background image and
 * text form one touch target.
 */
package com.calbevex.iplan.feature.anniversary

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.calbevex.iplan.R
import com.calbevex.iplan.ui.components.IPlanCard

/**
 * Sizes for the compact row layout; CompactHeight is a minimum, so longer text can still make the
 * row taller.
 */
private val CompactHeight = 60.dp
private val CompactInset = 14.dp
private val CompactVerticalInset = 8.dp
private val CompactColumnGap = 12.dp
private val CompactLineGap = 2.dp
/**
 * Sizes for the full stacked layout; CardHeight is likewise only a minimum height.
 */
private val CardHeight = 144.dp
private val CardInset = 18.dp
private val LineGap = 5.dp

/**
 * A long click needs onClick too: if onClick is null, no click modifier is added and onLongClick
 * is never attached.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun AnniversaryCard(
    title: String,
    date: String?,
    status: String,
    theme: AnniversaryTheme,
    footer: String? = null,
    compact: Boolean = false,
    onClick: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
) {
    val textColor = theme.textColor
    // Secondary lines use a faded copy of the theme text colour, for example white becomes 88%
    // opaque while any other colour becomes 72% opaque.
    val subtleTextColor = textColor.copy(alpha = if (textColor == Color.White) .88f else .72f)
    // Only the Graffiti theme gets a dark 1-pixel offset shadow on every text style; other themes
    // pass a null shadow into the same style copies.
    val shadow =
        if (theme == AnniversaryTheme.Graffiti) {
            Shadow(color = Color.Black, offset = Offset(1f, 1f), blurRadius = 4f)
        } else {
            null
        }
    // With a null onClick the plain Modifier companion adds nothing, so the card has no click
    // handling and no accessibility actions.
    val cardClick =
        if (onClick == null) {
            Modifier
        } else {
            Modifier.combinedClickable(
                onClick = onClick,
                onLongClick = onLongClick,
                onLongClickLabel = if (onLongClick != null) stringResource(R.string.anniversary_delete) else null,
            )
        }
    IPlanCard(modifier = Modifier.fillMaxWidth()) {
        // The click modifier goes on this Box, so the pressed area covers the full card content,
        // including the background picture.
        Box(modifier = Modifier.fillMaxWidth().then(cardClick), contentAlignment = Alignment.TopStart) {
            // matchParentSize makes the image take the size of the text layout without adding to
            // it, and Crop fills that area while keeping the picture's aspect ratio; it is
            // decorative, so it has no content description.
            Image(
                painter = painterResource(theme.image),
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
            if (compact) {
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = CompactHeight)
                            .padding(horizontal = CompactInset, vertical = CompactVerticalInset),
                    horizontalArrangement = Arrangement.spacedBy(CompactColumnGap),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Both columns have weight 1f, so each side gets half the row width after the
                    // 12 dp gap.
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(CompactLineGap)) {
                        // The title is held to one ellipsized line so the compact row stays short.
                        Text(
                            title,
                            color = textColor,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold, shadow = shadow),
                        )
                        if (date != null) {
                            Text(
                                date,
                                color = subtleTextColor,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodySmall.copy(shadow = shadow),
                            )
                        }
                    }
                    Column(
                        modifier = Modifier.weight(1f),
                        horizontalAlignment = Alignment.End,
                        verticalArrangement = Arrangement.spacedBy(CompactLineGap),
                    ) {
                        // Status has no line limit here and may wrap onto more lines, which makes
                        // the row taller than CompactHeight.
                        Text(
                            status,
                            color = theme.accentColor,
                            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold, shadow = shadow),
                            textAlign = TextAlign.End,
                        )
                        if (footer != null) {
                            Text(
                                footer,
                                color = subtleTextColor,
                                style = MaterialTheme.typography.labelSmall.copy(shadow = shadow),
                                textAlign = TextAlign.End,
                            )
                        }
                    }
                }
            } else {
                // The full layout stacks title, date, status and footer in one left-aligned column
                // spaced 5 dp apart.
                Column(
                    modifier = Modifier.fillMaxWidth().heightIn(min = CardHeight).padding(CardInset),
                    verticalArrangement = Arrangement.spacedBy(LineGap),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The title may take two lines before it is ellipsized; the date, status and
                    // footer below have no limit.
                    Text(
                        title,
                        color = textColor,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.SemiBold, shadow = shadow),
                    )
                    if (date != null) {
                        Text(
                            date,
                            color = subtleTextColor,
                            style = MaterialTheme.typography.bodyMedium.copy(shadow = shadow),
                        )
                    }
                    // Status is the largest text and uses the theme accent colour, so it stands
                    // out from the rest of the column.
                    Text(
                        status,
                        color = theme.accentColor,
                        style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold, shadow = shadow),
                    )
                    if (footer != null) {
                        Text(
                            footer,
                            color = subtleTextColor,
                            style = MaterialTheme.typography.bodyMedium.copy(shadow = shadow),
                        )
                    }
                }
            }
        }
    }
}
