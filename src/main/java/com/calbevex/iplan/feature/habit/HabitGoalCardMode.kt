/*
 * Three-valued mode enum: Active, Configuration or Draft.
 */
package com.calbevex.iplan.feature.habit

enum class HabitGoalCardMode {
    Active,
    Configuration,
    Draft,
}
