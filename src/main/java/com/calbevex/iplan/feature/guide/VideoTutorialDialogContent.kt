/*
 * Button content for closing the video tutorial dialog. It draws the localized close string in the
 * theme's onSurfaceVariant color at ActionFontSize, and as a RowScope lambda it fits a button's
 * content slot.
 */
package com.calbevex.iplan.feature.guide

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.calbevex.iplan.R

private val closeTextButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.video_guide_close),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = ActionFontSize
    )
}
