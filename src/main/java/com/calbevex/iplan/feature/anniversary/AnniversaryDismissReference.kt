package com.calbevex.iplan.feature.anniversary

import com.calbevex.iplan.ui.components.BottomSheetContainerState
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Invoking calls dismiss() on the receiver, which must be a BottomSheetContainerState.
 */
private class AnniversaryDismissReference(receiver: Any) : FunctionReferenceImpl(0, receiver, BottomSheetContainerState::class.java, "dismiss", "dismiss()V", 0), () -> Unit { override fun invoke() { (receiver as BottomSheetContainerState).dismiss() } }
