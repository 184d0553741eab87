package com.calbevex.iplan.feature.task

import androidx.compose.runtime.Composable
import com.calbevex.iplan.ui.components.CenterActionDialog
import com.calbevex.iplan.ui.components.CenterDialogAction

@Composable
fun DeleteTaskDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    enabled: Boolean
) {
    val actions = listOf(
        CenterDialogAction(text = "确认删除", destructive = true, onClick = onConfirm),
        CenterDialogAction(text = "取消", onClick = onDismiss)
    )
    // onDismiss is reused, so closing the dialog without a button acts exactly like
    // choosing cancel.
    CenterActionDialog(
        title = "确认删除",
        message = "删除后无法恢复，是否继续？",
        actions = actions,
        onDismiss = onDismiss,
        enabled = enabled
    )
}
