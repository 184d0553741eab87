package com.calbevex.iplan.data

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * A read-only compositional local for the current [CoreSnapshot].
 * Use [current] inside a @Composable function to access the in-memory core state.
 */
object LocalCoreSnapshot {
  /**
   * Fallback when no Provide call encloses the reader.
   */
  private val empty: State<CoreSnapshot> = mutableStateOf(CoreSnapshot())
  /**
   * Static because the State object itself should stay fixed; swapping it recomposes the whole
   * subtree, while value changes recompose only readers of current.
   */
  private val LocalSnap: ProvidableCompositionLocal<State<CoreSnapshot>> = staticCompositionLocalOf { empty }

  /** Access the current [CoreSnapshot] from the composition locals, falling back to an empty snapshot. */
  val current: CoreSnapshot
    @Composable
    @ReadOnlyComposable
    get() = LocalSnap.current.value

  /** Provide a [CoreSnapshot] to the composition. Pass a [State] to enable live updates. */
  @Composable
  internal fun Provide(
    snapshot: State<CoreSnapshot>,
    content: @Composable () -> Unit,
  ) {
    CompositionLocalProvider(LocalSnap provides snapshot, content = content)
  }
}
