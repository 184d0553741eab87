/*
 * Stores the feedback screen's unchanging composable slot lambdas as single object fields, so
 * callers pass the same instance each time rather than a fresh lambda. The labels read localized
 * strings only when invoked, and the action-colored ones share FeedbackMetrics.actionColor with
 * the rest of the screen.
 */
package com.calbevex.iplan.feature.feedback

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.calbevex.iplan.R
import com.calbevex.iplan.ui.components.AppIcon
import com.calbevex.iplan.ui.components.IPlanIcon
import com.calbevex.iplan.ui.theme.IPlanColors

internal object FeedbackScreenSingletons {
    /**
     * The RowScope receiver lets this fit a button's content slot, and the red text sets it apart
     * from the action-colored cancel and ok labels.
     */
    internal val discardButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.feedback_discard), color = IPlanColors.red)
    }
    /**
     * Uses the platform's own cancel string, as okButtonText does with ok, so these labels need no
     * app translation.
     */
    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(android.R.string.cancel), color = FeedbackMetrics.actionColor)
    }
    internal val discardTitleText: @Composable () -> Unit = {
        Text(stringResource(R.string.feedback_discard_title))
    }
    internal val discardMessageText: @Composable () -> Unit = {
        Text(stringResource(R.string.feedback_discard_message))
    }
    internal val okButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(android.R.string.ok), color = FeedbackMetrics.actionColor)
    }
    internal val clearContactIcon: @Composable () -> Unit = {
        IPlanIcon(
            AppIcon.Close,
            stringResource(R.string.feedback_clear_contact),
            Modifier.size(FeedbackMetrics.iconSize),
            IPlanColors.secondary,
        )
    }
}
