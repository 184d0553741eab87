/*
 * Holds one column-scoped composable lambda that shows the missing-anniversary string as an inline
 * notice.
 */
package com.calbevex.iplan.feature.anniversary

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.calbevex.iplan.R
import com.calbevex.iplan.ui.components.InlineNotice

internal val detailMissingNotice: @Composable ColumnScope.() -> Unit = {
    InlineNotice(text = stringResource(R.string.anniversary_missing))
}
