/*
 * Closes the countdown sheet by calling the container state's plain dismiss.
 */
package com.calbevex.iplan.feature.anniversary

import com.calbevex.iplan.ui.components.BottomSheetContainerState

internal fun BottomSheetContainerState.dismissCountdownSheet() {
    dismiss()
}
