/*
 * Shows a centered confirmation dialog for deleting an anniversary category, with a destructive
 * delete action and a cancel action, and passes enabled through to the dialog.
 */
package com.calbevex.iplan.feature.anniversary

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.calbevex.iplan.R
import com.calbevex.iplan.ui.components.CenterActionDialog
import com.calbevex.iplan.ui.components.CenterDialogAction

@Composable
fun AnniversaryCategoryDeleteDialog(enabled: Boolean, onDismiss: () -> Unit, onDelete: () -> Unit,) {
    // The delete action calls onDismiss before onDelete, so the dialog is closed first; cancel
    // only dismisses.
    CenterActionDialog(title = stringResource(R.string.anniversary_delete_category_title), message = stringResource(R.string.anniversary_delete_category_message), actions = listOf(
        CenterDialogAction(text = stringResource(R.string.anniversary_delete), destructive = true) { onDismiss(); onDelete() },
        CenterDialogAction(text = stringResource(R.string.anniversary_cancel), onClick = onDismiss),
    ), onDismiss = onDismiss, enabled = enabled)}
