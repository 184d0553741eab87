/*
 * Renders the time zone at index as a checkbox row, checked only when it equals selected; tapping
 * it calls onSelected with that zone, and enabled passes through to the row.
 */
package com.calbevex.iplan.feature.anniversary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calbevex.iplan.ui.components.SuperItemRow
import com.calbevex.iplan.ui.components.SuperItemType

class AnniversaryTimeZoneItem(private val items: List<String>, private val selected: String, private val onSelected: (String) -> Unit, private val enabled: Boolean) : @Composable (LazyItemScope, Int) -> Unit { @Composable override fun invoke(scope: LazyItemScope, index: Int) { val zone = items[index]; SuperItemRow(title = zone, type = SuperItemType.Checkbox(zone == selected, { onSelected(zone) }), enabled = enabled) } }
