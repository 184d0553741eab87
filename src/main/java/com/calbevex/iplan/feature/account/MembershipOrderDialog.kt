/*
 * Renders a membership order's progress as an AlertDialog driven by the loading, canRefresh and
 * message fields of OrderDialogState. The caller owns the state and decides what refresh and close
 * do, while this code only maps the flags to buttons and dismissal. With canRefresh, refresh is
 * the confirm button and close is the dismiss button. Without canRefresh, close appears only after
 * loading ends, so a loading dialog with no refresh has no buttons at all.
 */
package com.calbevex.iplan.feature.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.calbevex.iplan.R

private val PaywallOrderTitle: @Composable () -> Unit = { Text(stringResource(R.string.paywall_order_title)) }

private val PaywallRefreshLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.paywall_refresh)) }

private val PaywallCloseLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.paywall_close)) }

private val PaywallSecondaryCloseLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.paywall_close)) }

/**
 * These set the progress indicator size and the gap between the indicator and the message.
 */
private val ProgressSize = 20.dp
private val MessageSpacing = 12.dp

/**
 * Modal order status. While loading it shows a progress indicator and ignores back and
 * outside-dismiss; when a refresh is possible it offers refresh plus close, otherwise close
 * once loading has finished.
 */
@Composable
fun MembershipOrderDialog(state: OrderDialogState, onRefresh: () -> Unit, onClose: () -> Unit) {
    AlertDialog(
        onDismissRequest = { if (!state.loading) onClose() },
        confirmButton = {
            if (state.canRefresh) {
                TextButton(onClick = onRefresh) { Text(stringResource(R.string.membership_order_refresh)) }
            } else if (!state.loading) {
                TextButton(onClick = onClose) { Text(stringResource(R.string.membership_order_close)) }
            }
        },
        dismissButton = if (state.canRefresh) {
            { TextButton(onClick = onClose) { Text(stringResource(R.string.membership_order_close)) } }
        } else {
            null
        },
        title = { Text(stringResource(R.string.membership_benefits_title)) },
        text = {
            Row(
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                horizontalArrangement = Arrangement.spacedBy(MessageSpacing),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (state.loading) {
                    CircularProgressIndicator(modifier = Modifier.size(ProgressSize))
                }
                // message is a string resource id, resolved here each time the dialog composes.
                Text(stringResource(state.message))
            }
        },
        properties = DialogProperties(
            dismissOnBackPress = !state.loading,
            dismissOnClickOutside = !state.loading,
        ),
    )
}
