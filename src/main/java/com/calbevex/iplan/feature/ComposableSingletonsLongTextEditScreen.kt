/*
 * Same shared-lambda pattern, but each text is read with stringResource during composition, so it
 * follows the current locale.
 */
package com.calbevex.iplan.feature

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.calbevex.iplan.R

internal val leaveWithoutSavingTitle: @Composable () -> Unit =
    { Text(stringResource(R.string.note_leave_without_saving)) }

internal val discardFeedbackLabel: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.feedback_discard)) }

/**
 * Uses the platform cancel string from android.R, not the app's own R.
 */
internal val cancelLabel: @Composable RowScope.() -> Unit =
    { Text(stringResource(android.R.string.cancel)) }
