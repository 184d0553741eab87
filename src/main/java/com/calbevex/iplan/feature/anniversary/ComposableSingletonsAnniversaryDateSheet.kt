/*
 * Holds one row-scoped composable lambda that shows the confirm string as plain Text.
 */
package com.calbevex.iplan.feature.anniversary

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.calbevex.iplan.R

internal val dateSheetConfirmText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.anniversary_confirm))
}
