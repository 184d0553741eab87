/*
 * Deletes the habit with the given id through the repository's Habit-kind delete.
 */
package com.calbevex.iplan.feature.habit

import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.CoreRepository

suspend fun CoreRepository.removeHabit(id: String) {
  delete(CoreKind.Habit, id)
}
