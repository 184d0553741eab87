package com.calbevex.iplan.feature.account

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.calbevex.iplan.data.AndroidProduct

// Item content: one product row per item, selected when its id matches the selected id.
private class ItemContent(
    private val items: List<AndroidProduct>,
    private val selectedId: String?,
    private val onSelect: (String) -> Unit,
) {
    /**
     * The scope is not used; index must be within items.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val product = items[index]
        // Remembered per onSelect and product, so the click lambda is recreated only when either
        // changes.
        val onClick = remember(onSelect, product) { { onSelect(product.id) } }
        MembershipProductRow(
            product = product,
            selected = product.id == selectedId,
            onSelect = onClick,
        )
    }
}
