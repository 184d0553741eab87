/*
 * Edits one line of text in a page with a back action and a single confirm action. The draft lives
 * in saveable state and reaches onConfirm only when the confirm action is pressed. The system back
 * gesture and the page's back action share one check, which shows a discard dialog when the draft
 * differs from the starting text.
 */
package com.calbevex.iplan.feature

import androidx.activity.compose.BackHandler
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.calbevex.iplan.ui.components.AppIcon
import com.calbevex.iplan.ui.components.ButtonAction
import com.calbevex.iplan.ui.components.IPlanTextField

@Composable
fun LongTextEditScreen(
    title: String,
    initialText: String,
    inputLabel: String,
    confirmLabel: String,
    onBack: () -> Unit,
    onConfirm: (String) -> Unit,
    canConfirm: Boolean = true,
    saving: Boolean = false
) {
    // Seeded from initialText only on first composition, so a later change to initialText does not
    // reset the draft, which also survives recreation.
    var text by rememberSaveable { mutableStateOf(initialText) }
    var confirmingDiscard by rememberSaveable { mutableStateOf(false) }
    // Back is ignored while saving; unsaved edits ask for confirmation first.
    fun requestBack() {
        if (saving) return
        // Typing and then restoring the original text counts as unchanged, so back leaves at once.
        if (text == initialText) {
            onBack()
        } else {
            confirmingDiscard = true
        }
    }
    BackHandler { requestBack() }
    PageScaffold(
        title,
        ::requestBack,
        listOf(ButtonAction(confirmLabel, AppIcon.Check, canConfirm && !saving) { onConfirm(text) }),
        true
    ) {
        IPlanTextField(
            value = text,
            onValueChange = { text = it },
            label = inputLabel,
            singleLine = true,
            enabled = !saving
        )
    }
    if (confirmingDiscard) {
        AlertDialog(
            onDismissRequest = { confirmingDiscard = false },
            confirmButton = { TextButton(onClick = onBack) { Text("破棄") } },
            dismissButton = { TextButton(onClick = { confirmingDiscard = false }) { Text("戻る") } },
            title = { Text("変更を破棄しますか？") }
        )
    }
}
