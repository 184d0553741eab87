/*
 * Shows a centered confirmation dialog for deleting an anniversary, with a destructive delete
 * action and a cancel action, and both actions close the dialog through onDismiss.
 */
package com.calbevex.iplan.feature.anniversary

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.calbevex.iplan.R
import com.calbevex.iplan.ui.components.CenterActionDialog
import com.calbevex.iplan.ui.components.CenterDialogAction

@Composable
internal fun AnniversaryDeleteConfirmation(
    title: String,
    enabled: Boolean,
    onDismiss: () -> Unit,
    onDelete: () -> Unit,
) {
    val dialogTitle = stringResource(R.string.anniversary_delete_title)
    val actions = listOf(
        CenterDialogAction(
            text = stringResource(R.string.anniversary_delete),
            destructive = true,
            onClick = remember(onDismiss, onDelete) {
                {
                    // The dialog is dismissed before the deletion runs; remember keeps the same
                    // lambda across recompositions until either callback changes.
                    onDismiss()
                    onDelete()
                }
            },
        ),
        CenterDialogAction(
            text = stringResource(R.string.anniversary_cancel),
            onClick = onDismiss,
        ),
    )
    // The fixed delete heading and the anniversary's own title go in as separate arguments, and
    // enabled is passed through unchanged.
    CenterActionDialog(
        dialogTitle,
        title,
        actions,
        onDismiss,
        enabled,
    )
}
