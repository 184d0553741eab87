/*
 * Orders note-save triggers by integer priority, from Timer (0) to Back (3).
 */
package com.calbevex.iplan.feature

enum class NoteSaveIntent(val priority: Int) {
    Timer(0),
    Background(1),
    Statistics(2),
    Back(3),
}
