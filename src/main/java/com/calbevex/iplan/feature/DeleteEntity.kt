/*
 * Deletes a local entity through the repository by its type and id, and provides a Compose button
 * that puts that delete behind a confirmation dialog. The button only raises a saveable flag. The
 * dialog's delete action clears the flag and passes the deletion to the store's write call
 * together with onDeleted.
 */
package com.calbevex.iplan.feature

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.calbevex.iplan.data.CoreRepository
import com.calbevex.iplan.data.LocalDataStore
import com.calbevex.iplan.data.LocalEntity
import com.calbevex.iplan.ui.components.CenterActionDialog
import com.calbevex.iplan.ui.components.CenterDialogAction

suspend fun CoreRepository.deleteEntity(entity: LocalEntity) {
    delete(entity.type, entity.id)
}

/**
 * A delete button that asks first, then deletes [entity] and calls [onDeleted] once the write
 * succeeded.
 */
@Composable
fun DeleteEntityButton(entity: LocalEntity, store: LocalDataStore, onDeleted: () -> Unit) {
    // Keyed on entity.id, so a saved open dialog does not carry over when the button is reused for
    // a different entity.
    var confirming by rememberSaveable(entity.id) { mutableStateOf(false) }
    TextButton(onClick = { confirming = true }, enabled = !store.busy) { Text("删除") }
    if (confirming) CenterActionDialog(
        "删除${entity.title.ifBlank { entity.type.title }}？",
        actions = listOf(
            CenterDialogAction("删除", destructive = true) {
                // The dialog closes before the write is started, so it is not shown while the
                // write runs.
                confirming = false
                store.write(onDeleted) { it.deleteEntity(entity) }
            },
            CenterDialogAction("取消") { confirming = false },
        ),
        onDismiss = { confirming = false },
    )
}
