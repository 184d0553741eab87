package com.calbevex.iplan.feature.todo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.calbevex.iplan.data.LocalDataStore

class TodoPlanListItemContent(
    private val items: List<Any>,
    private val onOpenList: (String) -> Unit,
    private val store: LocalDataStore,
    private val menuListId: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val data = items[index] as TodoPlanCardData
        // Remembering keyed on the inputs keeps each handler the same object across recompositions
        // until the callback, store, state or card changes.
        val onOpen = remember(onOpenList, data) { OpenListAction(onOpenList, data) }
        val onMenu = remember(store, menuListId, data) { MenuAction(store, data, menuListId) }
        TodoPlanCard(data, onOpen, onMenu, modifier = with(scope) { Modifier.animateItem() })
    }
}
