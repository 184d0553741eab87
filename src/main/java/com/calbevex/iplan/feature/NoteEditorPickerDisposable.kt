/*
 * Disposing the Compose effect clears the time picker's dismiss listener first, so dismissing it
 * here does not fire that listener.
 */
package com.calbevex.iplan.feature

import android.app.TimePickerDialog
import androidx.compose.runtime.DisposableEffectResult

private class NoteEditorPickerDisposable(private val picker: TimePickerDialog) : DisposableEffectResult {
    override fun dispose() {
        picker.setOnDismissListener(null)
        picker.dismiss()
    }
}
