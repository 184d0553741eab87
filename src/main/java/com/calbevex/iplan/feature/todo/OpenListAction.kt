/*
 * Click handler that passes its card's list id to the open-list callback.
 */
package com.calbevex.iplan.feature.todo

internal class OpenListAction(
    private val onOpenList: (String) -> Unit,
    private val card: TodoPlanCardData
) : () -> Unit {
    override fun invoke() = onOpenList(card.list.id)
}
