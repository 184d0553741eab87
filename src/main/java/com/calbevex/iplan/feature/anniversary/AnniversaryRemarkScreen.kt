/*
 * Edits an anniversary's remark in a long-text screen. A new anniversary gets the text back as a
 * draft; an existing one is written to the store under an operation id. The screen watches the
 * store's result map for that id, consumes the entry and navigates back.
 */
package com.calbevex.iplan.feature.anniversary

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.res.stringResource

import com.calbevex.iplan.R
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.LocalDataStore
import com.calbevex.iplan.feature.LongTextEditScreen

import java.util.UUID

import kotlinx.serialization.json.JsonPrimitive

// Full-screen long-text editor for an anniversary's remark. New anniversaries
// hand the trimmed text back through [onConfirmDraft]; an existing record saves
// only its note field and the screen closes once the tracked write has a result.
@Composable
fun AnniversaryRemarkScreen(
    id: String?,
    initialText: String,
    store: LocalDataStore,
    onBack: () -> Unit,
    onConfirmDraft: (String?) -> Unit,
) {
    // Keyed on id so a different record gets a fresh operation id, and saveable so the id survives
    // recreation and a pending result can still be matched.
    val opId = rememberSaveable(id) { UUID.randomUUID().toString() }
    val saved = store.operationResults.containsKey(opId)
    LaunchedEffect(saved) {
        if (saved) {
            // The entry is consumed before leaving so this result is not matched again later.
            store.consumeOperation(opId)
            onBack()
        }
    }
    val title = stringResource(R.string.anniversary_note)
    LongTextEditScreen(
        title = title,
        initialText = initialText,
        inputLabel = title,
        confirmLabel = stringResource(R.string.anniversary_save),
        onBack = onBack,
        onConfirm = { value ->
            val text = value.trim()
            if (id == null) {
                onConfirmDraft(text)
            } else {
                store.writeTracked(opId) {
                    it.saveAnniversaryFields(
                        CoreKind.Anniversary,
                        id,
                        mapOf("note" to JsonPrimitive(text)),
                    )
                    null
                }
            }
        },
        canConfirm = id == null || store.anniversaryWritesEnabled,
        saving = id != null && (store.busy || saved),
    )
}
