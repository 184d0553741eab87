/*
 * Tracks the ordered shown pages, the hidden pages and the selected page; move edits a copy and
 * then normalizes it.
 */
package com.calbevex.iplan.app

import kotlinx.serialization.Serializable

@Serializable
data class HomeLayout(
  val enabled: List<HomePage> = HomePage.defaults,
  val disabled: List<HomePage> = emptyList(),
  val selected: HomePage = HomePage.Week,
) {
  /**
   * Makes enabled distinct and nonempty, puts every other HomePage in disabled, and falls back to
   * the first enabled page when selected isn't enabled.
   */
  fun normalized(): HomeLayout {
    val enabled = enabled.distinct().ifEmpty { listOf(disabled.firstOrNull() ?: HomePage.Week) }
    val disabled = (disabled + HomePage.entries).distinct() - enabled.toSet()
    return HomeLayout(enabled, disabled, selected.takeIf(enabled::contains) ?: enabled.first())
  }

  fun move(page: HomePage, toEnabled: Boolean, index: Int): HomeLayout {
    // Hiding the only enabled page leaves the layout unchanged.
    if (!toEnabled && enabled == listOf(page)) return this
    val newEnabled = (enabled - page).toMutableList()
    val newDisabled = (disabled - page).toMutableList()
    val target = if (toEnabled) newEnabled else newDisabled
    // Out-of-range indices are clamped: index 9 into a three-item list inserts at 3, the end.
    target.add(index.coerceIn(0, target.size), page)
    return copy(enabled = newEnabled, disabled = newDisabled, selected = selected).normalized()
  }
}
