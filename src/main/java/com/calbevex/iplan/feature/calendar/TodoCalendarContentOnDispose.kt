/*
 * When disposed, this effect result resets the calendar chrome to a default CalendarChrome and
 * clears the held native delegate.
 */
package com.calbevex.iplan.feature.calendar

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class TodoCalendarContentOnDispose(private val onChrome: (CalendarChrome) -> Unit, private val nativeDelegate: MutableState<Any?>) : DisposableEffectResult {
    override fun dispose() {
        onChrome(CalendarChrome())
        nativeDelegate.value = null
    }
}
