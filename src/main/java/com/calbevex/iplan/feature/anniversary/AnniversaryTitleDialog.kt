/*
 * Shows a centred input dialog for an anniversary title, keeping the edited text in local saveable
 * state and handing only the trimmed result to the caller.
 */
package com.calbevex.iplan.feature.anniversary

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource

import com.calbevex.iplan.R
import com.calbevex.iplan.ui.components.CenterInputDialog

// Dialog for entering an anniversary's title; [onConfirm] receives the trimmed text.
@Composable
fun AnniversaryTitleDialog(
    initial: String,
    enabled: Boolean,
    onClose: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Seeded from initial only on first composition, so later changes to initial do not reset the
    // text, and the draft survives recreation.
    var title by rememberSaveable { mutableStateOf(initial) }
    CenterInputDialog(
        title = stringResource(R.string.anniversary_title_field),
        value = title,
        placeholder = stringResource(R.string.anniversary_name_placeholder),
        null,
        busy = !enabled,
        onValueChange = { title = it },
        onConfirm = { onConfirm(title.trim()) },
        onDismiss = onClose,
    )
}
