/*
 * Holds two composable lambdas that resolve their string resources each time they compose. One
 * shows the missing-anniversary notice inside a column. The other shows the delete label inside a
 * row.
 */
package com.calbevex.iplan.feature.anniversary

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.calbevex.iplan.R
import com.calbevex.iplan.ui.components.InlineNotice

/**
 * The ColumnScope receiver means this lambda fits only slots that expect column content.
 */
internal val categoryEditorMissingNotice: @Composable ColumnScope.() -> Unit = {
    InlineNotice(text = stringResource(R.string.anniversary_missing))
}

internal val categoryEditorDeleteText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.anniversary_delete))
}
