/*
 * Click handler that opens a card's menu by writing the card's list id into shared state, which
 * other code reads as the list whose menu is showing.
 */
package com.calbevex.iplan.feature.todo

import androidx.compose.runtime.MutableState

import com.calbevex.iplan.data.LocalDataStore

internal class MenuAction(
    private val store: LocalDataStore,
    private val card: TodoPlanCardData,
    private val menuListId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Clicks are dropped while either busy flag is set, so no menu opens during store or
        // account work.
        if (!store.busy && !store.accountBusy) {
            menuListId.value = card.list.id
        }
    }
}
