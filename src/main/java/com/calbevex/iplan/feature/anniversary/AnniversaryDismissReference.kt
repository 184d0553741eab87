/*
 * Turns a receiver into a dismiss callback that casts it to BottomSheetContainerState when
 * invoked; a receiver of any other type throws at that point.
 */
package com.calbevex.iplan.feature.anniversary

import com.calbevex.iplan.ui.components.BottomSheetContainerState

private class AnniversaryDismissReference(private val receiver: Any) : () -> Unit { override fun invoke() { (receiver as BottomSheetContainerState).dismiss() } }
