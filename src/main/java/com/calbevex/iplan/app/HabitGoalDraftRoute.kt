/*
 * Field-less serializable singleton: only its identity is encoded, with no data.
 */
package com.calbevex.iplan.app

import kotlinx.serialization.Serializable

@Serializable
data object HabitGoalDraftRoute
