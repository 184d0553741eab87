/*
 * Passes the chosen planner string to store.selectPlanner, exposed as a one-argument function.
 */
package com.calbevex.iplan.app

import com.calbevex.iplan.data.LocalDataStore

internal class SelectPlannerAction(
    private val store: LocalDataStore,
) : (String) -> Unit {
    override fun invoke(planner: String) {
        store.selectPlanner(planner)
    }
}
