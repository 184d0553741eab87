/*
 * Holds two composable lambdas with a LazyItemScope receiver, so they can be passed as lazy list
 * item content. One shows the empty-list notice and the other a section title.
 */
package com.calbevex.iplan.feature.anniversary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.calbevex.iplan.R
import com.calbevex.iplan.ui.components.InlineNotice
import com.calbevex.iplan.ui.components.SectionTitle

internal val listEmptyNotice: @Composable LazyItemScope.() -> Unit = {
    InlineNotice(text = stringResource(R.string.anniversary_empty_message))
}

/**
 * The text is looked up during composition, so it follows the current locale.
 */
internal val listNextSectionTitle: @Composable LazyItemScope.() -> Unit = {
    SectionTitle(
        title = stringResource(R.string.anniversary_next_section)
    )
}
