/*
 * Keeps a single BoxScope lambda, created once, for Box slots that must be filled.
 */
package com.calbevex.iplan.feature

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

object ComposableSingletonsNoteListScreenKt {
  // Box content that draws nothing.
  @JvmField
  val emptyBoxContent: @Composable() BoxScope.() -> Unit = @Composable {
  }
}
